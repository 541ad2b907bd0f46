package world.hachimi.app.player

/**
 * A song ready to be played: the whole audio and cover are in memory.
 */
class SongItem(
    val id: String,
    val title: String,
    val artist: String,
    val audioBytes: ByteArray,
    val coverBytes: ByteArray?,
    val durationMillis: Long,
)
