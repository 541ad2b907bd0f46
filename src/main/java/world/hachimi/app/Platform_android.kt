/*
 * Holds the process-wide Android context and supplies the Android Platform.
 */
package world.hachimi.app

import android.content.Context

lateinit var applicationContext: Context
    private set

fun initializeGlobalContext(context: Context) {
    applicationContext = context
}

/**
 * Returns a new instance on each call.
 */
fun getPlatform(): Platform = AndroidPlatform()
