/*
 * Models songs as the site shows and accepts them, and maps each song action to one ApiClient
 * call. The reads (detail, recent, hot, paging by uploader, search, tag search) pass false as
 * their flag; tag creation, the two uploads and publish pass true. Publishing needs calls in
 * order: uploadCoverImage and uploadAudioFile each return a tempId, then PublishReq carries both
 * ids together with tag ids found through tagSearch or made through tagCreate. A derivative work
 * lists its origins as CreationTypeInfo entries.
 */
package world.hachimi.app.api.module

import io.ktor.client.content.ProgressListener
import kotlinx.io.Source
import kotlinx.serialization.Serializable
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import kotlin.time.Instant

class SongModule(private val client: ApiClient) {
    /**
     * PublishReq refers to tags only by id, taken from a TagSearchResp result or a TagCreateResp.
     */
    @Serializable
    data class TagItem(val id: Long, val name: String, val description: String? = null)

    /** One crew member; [uid] is set when the person has an account on the site. */
    @Serializable
    data class SongProductionCrew(val role: String, val uid: Long? = null, val personName: String? = null)

    @Serializable
    data class ExternalLink(val platform: String, val url: String)

    /** Origin of a derivative work: an in-site song by [songDisplayId], or an outside one by title/artist/url. */
    @Serializable
    data class CreationTypeInfo(
        val songDisplayId: String? = null,
        val title: String? = null,
        val artist: String? = null,
        val url: String? = null,
        val originType: Int,
    )

    /**
     * The full public record of a song. id is numeric and is what playlist and play-history
     * requests take, while displayId is the text id that detail takes.
     */
    @Serializable
    data class PublicSongDetail(
        val id: Long,
        val displayId: String,
        val title: String,
        val subtitle: String,
        val description: String,
        val tags: List<TagItem>,
        val durationSeconds: Int,
        val lyrics: String,
        val audioUrl: String,
        val coverUrl: String,
        val creationType: Int,
        val originInfos: List<CreationTypeInfo>,
        val productionCrew: List<SongProductionCrew>,
        val externalLinks: List<ExternalLink>,
        val createTime: Instant,
        val playCount: Long,
        val likeCount: Long,
        val uploaderUid: Long,
        val uploaderName: String,
    )

    /** [id] is the song's display id, e.g. "JM-ABCD-123". */
    @Serializable
    data class DetailReq(val id: String)

    @Serializable
    data class SongListResp(val songs: List<PublicSongDetail>)

    @Serializable
    data class RecentResp(val songs: List<PublicSongDetail>)

    /**
     * page and size are optional; both are null unless the caller sets them.
     */
    @Serializable
    data class PageByUserReq(val userId: Long, val page: Int? = null, val size: Int? = null)

    @Serializable
    data class PageByUserResp(val songs: List<PublicSongDetail>, val total: Long)

    /**
     * offset counts hits to skip and limit caps how many come back, so the next page starts at
     * offset plus limit: limit 20 with offset 40 asks for the hits after the first 40.
     */
    @Serializable
    data class SearchReq(val q: String, val limit: Int? = null, val offset: Int? = null)

    /**
     * A slimmer hit than PublicSongDetail: tags are plain names, the cover is coverArtUrl, and
     * there is no audio URL, so getting one means calling detail with displayId.
     */
    @Serializable
    data class SearchSongItem(
        val id: Long,
        val displayId: String,
        val title: String,
        val subtitle: String,
        val artist: String,
        val uploaderUid: Long,
        val durationSeconds: Int,
        val coverArtUrl: String,
        val tags: List<String>,
        val playCount: Long,
        val likeCount: Long,
    )

    /**
     * limit and offset come back with the hits, so a caller can work out the next offset from the
     * response alone.
     */
    @Serializable
    data class SearchResp(val hits: List<SearchSongItem>, val limit: Int, val offset: Int, val total: Long)

    @Serializable
    data class TagSearchReq(val query: String)

    @Serializable
    data class TagSearchResp(val result: List<TagItem>)

    @Serializable
    data class TagCreateReq(val name: String, val description: String? = null)

    @Serializable
    data class TagCreateResp(val id: Long)

    /**
     * tempId goes into PublishReq.coverFileTempId.
     */
    @Serializable
    data class UploadImageResp(val tempId: String)

    /**
     * tempId goes into PublishReq.audioFileTempId; PublishReq has no duration field.
     */
    @Serializable
    data class UploadAudioFileResp(val tempId: String, val durationSeconds: Int)

    /**
     * tagIds hold TagItem ids; creationType and each origin's originType are plain Int codes.
     */
    @Serializable
    data class PublishReq(
        val title: String,
        val subtitle: String,
        val description: String,
        val lyrics: String,
        val tagIds: List<Long>,
        val audioFileTempId: String,
        val coverFileTempId: String,
        val creationType: Int,
        val originInfos: List<CreationTypeInfo>,
        val productionCrew: List<SongProductionCrew>,
        val externalLinks: List<ExternalLink>,
    )

    /** The submission waits for review; it appears in PublishModule's review pages. */
    @Serializable
    data class PublishResp(val songDisplayId: String, val reviewId: Long)

    /**
     * Wraps the display id in a DetailReq.
     */
    suspend fun detail(id: String): WebResp<PublicSongDetail, CommonError> =
        client.getSongDetail(false, "/song/detail", DetailReq(id))

    suspend fun recent(): WebResp<RecentResp, CommonError> =
        recentV2Get(false, client, "/song/recent_v2")

    suspend fun hot(): WebResp<SongListResp, CommonError> =
        client.fetchHotSongs(false, "/song/hot")

    suspend fun pageByUser(req: PageByUserReq): WebResp<PageByUserResp, CommonError> =
        client.pageByUserGet(false, "/song/page_by_user", req)

    suspend fun search(req: SearchReq): WebResp<SearchResp, CommonError> =
        client.searchGet(false, "/song/search", req)

    suspend fun tagSearch(req: TagSearchReq): WebResp<TagSearchResp, CommonError> =
        client.tagSearchGet(false, "/song/tag/search", req)

    /**
     * Returns the new tag's id, ready to put in PublishReq.tagIds.
     */
    suspend fun tagCreate(req: TagCreateReq): WebResp<TagCreateResp, CommonError> =
        client.postTagCreate("/song/tag/create", req, true)

    /**
     * Streams source under filename and reports upload progress to listener. The returned tempId
     * is only for a later publish.
     */
    suspend fun uploadCoverImage(filename: String, source: Source, listener: ProgressListener): WebResp<UploadImageResp, CommonError> =
        client.postCoverImageUpload(true, "/song/upload_cover_image", listener, filename, source)

    suspend fun uploadAudioFile(filename: String, source: Source, listener: ProgressListener): WebResp<UploadAudioFileResp, CommonError> =
        client.postUploadAudio(true, "/song/upload_audio_file", listener, filename, source)

    suspend fun publish(req: PublishReq): WebResp<PublishResp, CommonError> =
        client.publishPost(true, "/song/publish", req)
}
