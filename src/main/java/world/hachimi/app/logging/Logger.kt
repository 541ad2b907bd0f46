/*
 * Passes each level straight to Android's Log. The inline lambda overloads call msg() every time,
 * before logging.
 */
package world.hachimi.app.logging

import android.util.Log

object Logger {
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    inline fun d(tag: String, msg: () -> String) { Log.d(tag, msg()) }
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    inline fun i(tag: String, msg: () -> String) { Log.i(tag, msg()) }
    fun w(tag: String, msg: String, throwable: Throwable? = null) { Log.w(tag, msg, throwable) }
    fun e(tag: String, msg: String, throwable: Throwable? = null) { Log.e(tag, msg, throwable) }
}
