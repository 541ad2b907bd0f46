package world.hachimi.app.util

/**
 * Drops line breaks, for fields that take one line (pasted text may carry them).
 */
fun String.singleLined(): String = replace("\r", "").replace("\n", "")

/**
 * Without a distinct JVM name, this would clash with the extension's signature.
 */
@JvmName("singleLinedOf")
fun singleLined(text: String): String = text.singleLined()
