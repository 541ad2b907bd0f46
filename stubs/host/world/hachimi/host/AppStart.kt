// The start: runs the real app in Robolectric, its host here (mvn test -Dtest=AppStart). Through AppTest it starts
// the API stand-in of stubs/server, lets Robolectric create MyApplication and launch MainActivity, and binds
// PlaybackService; then it prints the text that the first screen shows and writes a screenshot to target/start.png.
package world.hachimi.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import world.hachimi.app.AppTest
import java.io.File
import java.nio.ByteBuffer

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
class AppStart : AppTest() {
    // Native graphics are first used on the main thread: the first use from a background thread (image loading)
    // aborts the JVM under Robolectric ("Class not found: java/nio/LongBuffer").
    @get:Rule(order = -1) val graphics = object : ExternalResource() {
        override fun before() = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    }

    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test fun start() {
        // The first screen is up once the home lists came from the server.
        compose.waitUntil(15_000) { texts().size > 20 }
        println("== The first screen shows:")
        texts().forEach(::println)
        val file = File("target/start.png")
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: ${file.absolutePath}")
    }
}
