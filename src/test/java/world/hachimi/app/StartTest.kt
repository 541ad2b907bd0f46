package world.hachimi.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

class StartTest : AppTest() {
    @Test fun startsToRootScreen() {
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
