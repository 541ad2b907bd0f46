package world.hachimi.app.util

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * m:ss (or h:mm:ss), e.g. 215 s -> 3:35. A negative (unknown) duration shows as --:--.
 */
fun formatSongDuration(duration: Duration): String {
    // Negative durations give "--:--", and zero gives "0:00".
    if (duration.isNegative()) return "--:--"
    // Fractions of a second are dropped: 59.9 s shows as 0:59.
    val s = duration.inWholeSeconds
    // From one hour on, minutes are padded too: 3725 s shows as 1:02:05.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/**
 * With distance, a time within 30 days is told as a distance from now (e.g. 3分钟前); otherwise the date,
 * with the time of day when precise.
 */
fun Instant.formatTime(distance: Boolean = false, precise: Boolean = true): String {
    if (distance) {
        // For a time in the future d is negative. Such a time lands in the first branch and shows
        // "0秒前", or "刚刚" when not precise.
        val d = Clock.System.now() - this
        when {
            d.inWholeMinutes < 1 -> return if (precise) "${d.inWholeSeconds.coerceAtLeast(0)}秒前" else "刚刚"
            d.inWholeHours < 1 -> return "${d.inWholeMinutes}分钟前"
            d.inWholeDays < 1 -> return "${d.inWholeHours}小时前"
            // From 30 days on, or when distance is false, the date is shown instead.
            d.inWholeDays < 30 -> return "${d.inWholeDays}天前"
        }
    }
    val pattern = if (precise) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd"
    // Formatted in the device's default time zone.
    return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault())
        .format(java.time.Instant.ofEpochMilli(toEpochMilliseconds()))
}

/**
 * Both functions would otherwise have the same JVM signature, since an extension's receiver
 * becomes its first parameter.
 */
@JvmName("formatTimeOf")
fun formatTime(time: Instant, distance: Boolean = false, precise: Boolean = true): String =
    time.formatTime(distance, precise)
