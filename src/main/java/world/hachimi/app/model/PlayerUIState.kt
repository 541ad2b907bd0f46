/*
 * Holds Compose state for the player screen. updateSongInfo splits the song's lyrics into lines
 * and optional start times, and updateCurrentMillis then maps each playback position to a lyrics
 * line.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import world.hachimi.app.api.module.SongModule
import kotlin.time.Duration

/**
 * What the player UI shows: the song being fetched (previewMetadata) or the loaded one (songInfo),
 * the playback position and the lyrics line it falls on.
 */
class PlayerUIState {
    var isPlaying by mutableStateOf(false)
        private set
    var isBuffering by mutableStateOf(false)
    /**
     * Read-only view of isBuffering, which itself stays publicly settable.
     */
    val buffering: Boolean get() = isBuffering
    var fetchingMetadata by mutableStateOf(false)
        private set
    var fetchingSongId by mutableStateOf<Long?>(null)
    var previewMetadata by mutableStateOf<PreviewMetadata?>(null)
    var songInfo by mutableStateOf<SongModule.PublicSongDetail?>(null)
        private set
    var hasSong by mutableStateOf(false)
        private set
    var currentMillis by mutableStateOf(0L)
        private set
    var downloadProgress by mutableStateOf(0f)
    var volume by mutableStateOf(1f)
    var lyricsLines by mutableStateOf<List<String>>(emptyList())
        private set
    /**
     * -1 means no line is current: either before the first timestamp or when the lyrics are
     * untimed.
     */
    var currentLyricsLine by mutableStateOf(-1)
        private set
    // Start time of each line of lyricsLines; empty when the lyrics carry no timestamps.
    private var lyricsTimes: List<Long> = emptyList()

    data class PreviewMetadata(
        val id: Long,
        val displayId: String,
        val title: String,
        val author: String,
        val coverUrl: String?,
        val duration: Duration,
    )

    // JVM names differ from the properties' private setters.
    @JvmName("changePlaying")
    fun setPlaying(playing: Boolean) {
        isPlaying = playing
    }

    @JvmName("changeFetchingMetadata")
    fun setFetchingMetadata(fetching: Boolean) {
        fetchingMetadata = fetching
    }

    @JvmName("changeHasSong")
    fun setHasSong(value: Boolean) {
        hasSong = value
    }

    fun updateSongInfo(detail: SongModule.PublicSongDetail) {
        songInfo = detail
        val timed = parseLrc(detail.lyrics)
        // Lyrics without LRC timestamps fall back to their non-blank lines and leave lyricsTimes
        // empty, so no line is ever highlighted.
        if (timed.isEmpty()) {
            lyricsTimes = emptyList()
            lyricsLines = detail.lyrics.lines().filter { it.isNotBlank() }
        } else {
            lyricsTimes = timed.map { it.first }
            lyricsLines = timed.map { it.second }
        }
        // A new song starts with no current line until updateCurrentMillis runs.
        currentLyricsLine = -1
    }

    fun updateCurrentMillis(millis: Long) {
        currentMillis = millis
        // Picks the last line whose start is at or before millis, so times [0, 5000, 9000] at 6000
        // give 1.
        currentLyricsLine = lyricsTimes.indexOfLast { it <= millis }
    }

    private companion object {
        /**
         * Matches [mm:ss], [mm:ss.xx] or [mm:ss:xx], where the fraction group is optional.
         */
        val lrcTime = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")

        /** Lines like `[01:02.50]text`, one entry per timestamp, sorted by time. */
        fun parseLrc(lyrics: String): List<Pair<Long, String>> = lyrics.lines().flatMap { line ->
            val times = lrcTime.findAll(line).toList()
            // The text after the last tag on a line is shared by every tag on it, so
            // [00:01][00:05]hi yields two entries.
            val text = times.lastOrNull()?.let { line.substring(it.range.last + 1).trim() }
            times.map { m ->
                val (min, sec, frac) = m.destructured
                // The fraction is read as milliseconds by padding or cutting it to three digits:
                // 50 becomes 500, so [01:02.50] gives 62500.
                val millis = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').take(3).toLong()
                (min.toLong() * 60_000 + sec.toLong() * 1000 + millis) to text.orEmpty()
            }
        }.sortedBy { it.first }
    }
}
