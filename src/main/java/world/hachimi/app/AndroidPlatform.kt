/*
 * Android implementation of Platform. It reports the SDK level and build type, maps cache and data
 * directories onto the application context's directories, and opens links in a Custom Tab.
 */
package world.hachimi.app

import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.browser.customtabs.CustomTabsIntent

import io.github.vinceglb.filekit.PlatformFile

class AndroidPlatform : Platform {
    override val name: String = "Android"
    override val platformVersion: String = Build.VERSION.SDK_INT.toString()
    /**
     * Yields, for example, "release-android".
     */
    override val variant: String = "${BuildKonfig.BUILD_TYPE}-android"

    /**
     * Recomputed on each read, and needs initializeGlobalContext to have run first, or the
     * lateinit read throws.
     */
    override val cacheDir: PlatformFile
        get() = PlatformFile(applicationContext.cacheDir)

    override val dataDir: PlatformFile
        get() = PlatformFile(applicationContext.filesDir)

    override fun openUrl(url: String) {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // The flag is added because the launch uses the application context rather than an
        // Activity.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(applicationContext, Uri.parse(url))
    }
}
