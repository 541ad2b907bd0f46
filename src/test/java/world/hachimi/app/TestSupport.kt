package world.hachimi.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import world.hachimi.app.model.GlobalStore
import world.hachimi.host.Host
import world.hachimi.stub.StubServer

/** Starts the server stand-in from its seed and binds PlaybackService before the activity starts, and after the test releases the service and stops the Koin that MyApplication started. */
class HostRule : ExternalResource() {
    /**
     * The server starts before its state is reset, and the service is bound before the activity
     * launches.
     */
    override fun before() {
        Host.startServer()
        StubServer.reset()
        Host.bindPlaybackService()
    }
    override fun after() {
        Host.releasePlaybackService()
        // stopKoin lets the next test's MyApplication start Koin again. Starting it while one is
        // running throws.
        stopKoin()
    }
}

/** The app from its own start: MyApplication, then MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppTest {
    /**
     * Order 0 makes HostRule the outer rule. Its before runs before the activity launches, and its
     * after runs after the activity closes.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    /**
     * Taken from the Koin the app started, so this is the GlobalStore the UI uses. It is valid
     * only while a test runs.
     */
    val global: GlobalStore get() = GlobalContext.get().get()

    companion object {
        // The port is reserved once per class, before any rule runs.
        @JvmStatic @BeforeClass fun server() = Host.reserveServerPort()
    }
}
