package world.hachimi.app.model

import kotlinx.coroutines.sync.withLock

/**
 * Runs under playerMutex, so the job-sign check and both state writes are atomic against a
 * playback switch.
 */
internal suspend fun PlayerService.reportDownloadProgress(
    jobSign: Int,
    progress: Float
) {
    playerMutex.withLock{
        // Progress from a superseded playback job is ignored
        if(playerJobSign == jobSign){
            playerState.isBuffering = true
        }else return
        playerState.downloadProgress = progress
    }
}
