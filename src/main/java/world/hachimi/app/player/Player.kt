package world.hachimi.app.player

/**
 * The audio device PlayerService drives; every call may suspend until the device is ready.
 */
interface Player {
    suspend fun isPlaying(): Boolean
    suspend fun currentPosition(): Long
    suspend fun play()
    suspend fun pause()
    /**
     * Position in milliseconds. Without [autoStart] this only moves the position.
     */
    suspend fun seek(position: Long, autoStart: Boolean = false)
    /**
     * Replaces the current song. Without [autoPlay] it stays paused once ready.
     */
    suspend fun prepare(item: SongItem, autoPlay: Boolean = false)
    suspend fun setVolume(value: Float)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun interface Listener {
        fun onEvent(event: PlayEvent)
    }
}
