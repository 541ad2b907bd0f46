/*
 * Models the signed-in user's playlists and their songs, and maps each playlist action to one
 * ApiClient call: listing, private detail, create, update, cover upload, and adding or removing a
 * song. Every call here passes true as its flag. A playlist is addressed by its numeric id
 * throughout, and a song inside it by songId. create returns the new id that the other requests
 * then take.
 */
package world.hachimi.app.api.module

import io.ktor.client.content.ProgressListener
import kotlinx.io.Source
import kotlinx.serialization.Serializable
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import kotlin.time.Instant

class PlaylistModule(private val client: ApiClient) {
    @Serializable
    data class PlaylistItem(
        val id: Long,
        val name: String,
        val coverUrl: String?,
        val description: String?,
        val createTime: Instant,
        val isPublic: Boolean,
        val songsCount: Int,
    )

    /**
     * One song as listed inside a playlist, lighter than SongModule.PublicSongDetail: it has no
     * lyrics, audio URL or tags.
     */
    @Serializable
    data class SongItem(
        val songId: Long,
        val songDisplayId: String,
        val title: String,
        val subtitle: String,
        val coverUrl: String,
        val uploaderName: String,
        val uploaderUid: Long,
        val durationSeconds: Int,
        val orderIndex: Int,
        val addTime: Instant,
    )

    @Serializable
    data class ListResp(val playlists: List<PlaylistItem>)

    @Serializable
    data class PlaylistIdReq(val id: Long)

    @Serializable
    data class DetailResp(val playlistInfo: PlaylistItem, val songs: List<SongItem>)

    @Serializable
    data class CreatePlaylistReq(val name: String, val description: String?, val isPublic: Boolean)

    @Serializable
    data class CreatePlaylistResp(val id: Long)

    /**
     * Only description may be null; name and isPublic are required, so a caller sends the current
     * values even when only one field changes.
     */
    @Serializable
    data class UpdatePlaylistReq(val id: Long, val name: String, val description: String?, val isPublic: Boolean)

    /**
     * Names only the playlist; the image itself goes to setCover as a separate Source.
     */
    @Serializable
    data class SetCoverReq(val playlistId: Long)

    @Serializable
    data class AddSongReq(val playlistId: Long, val songId: Long)

    @Serializable
    data class RemoveSongReq(val playlistId: Long, val songId: Long)

    /** The signed-in user's playlists. */
    suspend fun list(): WebResp<ListResp, CommonError> =
        client.getPlaylistList(true, "/playlist/list")

    /**
     * Returns the playlist's info together with all its songs, for the id wrapped in
     * PlaylistIdReq.
     */
    suspend fun detailPrivate(req: PlaylistIdReq): WebResp<DetailResp, CommonError> =
        client.getPlaylistDetailPrivate(true, "/playlist/detail_private", req)

    suspend fun create(req: CreatePlaylistReq): WebResp<CreatePlaylistResp, CommonError> =
        postCreatePlaylist(true, client, "/playlist/create", req)

    suspend fun update(req: UpdatePlaylistReq): WebResp<Unit, CommonError> =
        client.postPlaylistUpdate(true, "/playlist/update", req)

    /**
     * Sends image under filename, with upload progress reported to listener; req names the
     * playlist.
     */
    suspend fun setCover(req: SetCoverReq, filename: String, image: Source, listener: ProgressListener): WebResp<Unit, CommonError> =
        postSetCover(true, client, "/playlist/set_cover", listener, req, image, filename)

    /**
     * playlistId and songId are both numeric ids, as in PlaylistItem.id and PublicSongDetail.id.
     */
    suspend fun addSong(req: AddSongReq): WebResp<Unit, CommonError> =
        postRequest(true, client, "/playlist/add_song", req)

    suspend fun removeSong(req: RemoveSongReq): WebResp<Unit, CommonError> =
        client.postRemoveSong("/playlist/remove_song", req, true)
}
