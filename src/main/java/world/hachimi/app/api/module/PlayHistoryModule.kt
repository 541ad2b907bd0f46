/*
 * Wraps the play-history endpoints: paging through past plays newest first, recording a play of a
 * song, and deleting one entry. cursor, touch and delete pass true as their flag, while
 * touchAnonymous passes false and uses its own path.
 */
package world.hachimi.app.api.module

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import kotlin.time.Instant

class PlayHistoryModule(private val client: ApiClient) {
    /** Newest first; [cursor] is the playTime of the last item already shown (null for the first page). */
    @Serializable
    data class CursorReq(val cursor: Instant? = null, val size: Int)

    @Serializable
    data class PlayHistoryItem(val id: Long, val songInfo: SongModule.PublicSongDetail, val playTime: Instant)

    @Serializable
    data class CursorResp(val list: List<PlayHistoryItem>)

    @Serializable
    data class TouchReq(val songId: Long)

    /**
     * id is PlayHistoryItem.id, the entry's own id, not the song id.
     */
    @Serializable
    data class DeleteReq(val id: Long)

    suspend fun cursor(req: CursorReq): WebResp<CursorResp, CommonError> =
        getCursor(true, client, "/play_history/cursor", req)

    /**
     * The request object is invoked with the scope that coroutineScope supplies, and
     * coroutineScope returns only after any work launched in that scope has finished.
     */
    suspend fun touch(songId: Long): WebResp<Unit, CommonError> = coroutineScope {
        PlayHistoryModuleTouchPost(true, client, "/play_history/touch", TouchReq(songId))(this)
    }

    suspend fun touchAnonymous(songId: Long): WebResp<Unit, CommonError> = coroutineScope {
        PlayHistoryModuleTouchPost(false, client, "/play_history/touch_anonymous", TouchReq(songId))(this)
    }

    suspend fun delete(req: DeleteReq): WebResp<Unit, CommonError> =
        client.postPlayHistoryDelete(true, "/play_history/delete", req)
}
