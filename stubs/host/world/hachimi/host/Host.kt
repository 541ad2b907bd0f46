// The host's part under Robolectric, a stand-in for the device and the system around the app (test classpath only):
// it starts the API stand-in of stubs/server and points the app at it, binds PlaybackService for the media
// controller, opens the URLs the app hands to the system as a browser would, and answers the document picker.
package world.hachimi.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import androidx.test.platform.app.InstrumentationRegistry
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import world.hachimi.app.service.PlaybackService
import world.hachimi.stub.StubServer
import java.io.File
import java.net.URL

object Host {
    private const val PORT = "hachimi.stub.port"

    /**
     * Points the app at a free loopback port for the server stand-in; call before the application is created
     * (@BeforeClass). Plain Java only: the Android environment isn't set up yet, and Kotlin's stdlib and Ktor probe
     * android.os.Build, which fails until it is.
     */
    fun reserveServerPort() {
        if (System.getProperty(PORT) != null) return
        val socket = java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())
        val port = socket.localPort
        socket.close()
        System.setProperty(PORT, port.toString())
        System.setProperty("hachimi.api.base.url", "http://127.0.0.1:$port")
        System.setProperty("hachimi.assets.base.url", "http://127.0.0.1:$port/assets")
    }

    /** Starts the server stand-in on the reserved port (once per sandbox); the app makes no call before its activity. */
    fun startServer(): String = StubServer.start(System.getProperty(PORT).toInt())

    /**
     * Hands PlaybackService's binder to the app's bindService, as the system would. The app binds in
     * MyApplication.onCreate and Robolectric answers with what is registered at that moment, so this runs before the
     * application is created (under @LazyApplication(ON)); the service itself is created on the first call through it.
     */
    fun bindPlaybackService() {
        val instrumentation = Shadow.extract<ShadowInstrumentation>(InstrumentationRegistry.getInstrumentation())
        ShadowInstrumentation::class.java
            .getDeclaredMethod("setComponentNameAndServiceForBindService", ComponentName::class.java, IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(instrumentation, ComponentName("world.hachimi.app", PlaybackService::class.java.name), ServiceBinder())
    }

    private var playback: ServiceController<PlaybackService>? = null

    /** Destroys the service after a test, which releases its media session (session ids are unique per process). */
    fun releasePlaybackService() {
        playback?.destroy()
        playback = null
    }

    private class ServiceBinder : Binder() {
        private val service by lazy {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
            Robolectric.buildService(PlaybackService::class.java, intent).create().also { playback = it }.get().onBind(intent)!!
        }
        override fun queryLocalInterface(descriptor: String): IInterface? = service.queryLocalInterface(descriptor)
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = service.transact(code, data, reply, flags)
    }

    /** Opens each URL that the app handed to the system since the last call, with one GET each; returns them. */
    fun openStartedUrls(): List<String> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val urls = generateSequence { app.nextStartedActivity }.mapNotNull { it.data?.toString() }.toList()
        // Each URL gets a single GET with its body dropped; a browser would load and show the
        // page.
        urls.forEach { URL(it).readBytes() }
        return urls
    }

    /** Answers the activity's pending document request with [file], as the system picker would; null cancels. */
    fun answerPicker(activity: Activity, file: File?) {
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker is open" }
        val result = file?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(activity).receiveResult(request.intent, if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
    }
}
