package world.hachimi.app.api.module

import android.util.Log

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.client.call.body
import io.ktor.http.HttpStatusCode

import kotlin.text.take

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonNull

import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.AuthError
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp
import world.hachimi.app.api.get

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import world.hachimi.app.api.module.SongModule.CreationTypeInfo
import world.hachimi.app.api.module.SongModule.ExternalLink
import world.hachimi.app.api.module.SongModule.SongProductionCrew
import world.hachimi.app.api.module.SongModule.TagItem
import kotlin.time.Instant

/**
 * 谱面投稿 模块
 */
class PublishModule(private val client: ApiClient) {
    
    // ==================== Request/Response Models ====================
    
    /**
     * 谱面投稿请求
     */
    @Serializable
    data class PublishSongReq(
        /** 是否团队歌曲 */
        @SerialName("is_team_song") val isTeamSong: Boolean,
        /** 歌曲 ID */
        @SerialName("song_id") val songId: Long,
        /** 封面图片路径 */
        val cover: String? = null,
        /** Banner 图片路径 */
        val banner: String? = null,
        /** 背景视频路径 */
        val movie: String? = null,
        /** 预览音频路径 */
        val preview: String? = null,
        /** 音频文件路径 */
        val audio: String? = null,
        /** 歌词文件路径 */
        val lyric: String? = null,
        /** 难度列表 */
        @SerialName("difficulty_list") val difficultyList: List<PublishDifficulty>,
        /** 设计师名 */
        @SerialName("desinger_name") val designerName: String? = null,
        /** 投稿类型 */
        val type: Int,
        /** 社团 ID */
        @SerialName("circle_id") val circleId: Long? = null,
        /** 特殊谱面索引 */
        @SerialName("special_chart_index") val specialChartIndex: List<Int>? = null,
        /** 是否预览 */
        @SerialName("is_preview") val isPreview: Boolean? = null,
        /** DLC 包类型 */
        @SerialName("dlc_pack_type") val dlcPackType: Int? = null,
    )

    /**
     * 音游谱面包投稿请求
     */
    @Serializable
    data class PublishRhythmPackReq(
        /** 谱面包名称 */
        @SerialName("pack_name") val packName: String,
        /** 封面图片路径 */
        val cover: String? = null,
        /** 作者名 */
        val author: String,
        /** 描述 */
        val description: String,
        /** 是否反转 */
        val reverse: Boolean,
        /** 照片关键字列表 */
        @SerialName("photo_key_words") val photoKeywords: String? = null,
        /** 谱面列表 */
        @SerialName("rhythm_game_chart_list") val rhythmGameChartList: List<PublishDifficulty>,
    )
    
    /**
     * 投稿难度
     */
    @Serializable
    data class PublishDifficulty(
        /** 段位 */
        val dan: Int,
        /** 谱面路径 */
        val file: String,
        /** 难度 */
        val level: Int,
    )
    
    /**
     * 详细数据请求，作为查询参数发送
     */
    @Serializable
    data class DetailReq(
        /** 投稿 ID */
        val id: Long,
    )
    
    /**
     * 详细数据响应
     */
    @Serializable
    data class SongPublishReviewData(
        @SerialName("song_chart_list") val songChartList: List<SongChartItem>,
    )
    
    /**
     * 歌曲谱面项
     */
    @Serializable
    data class SongChartItem(
        /** 用户 ID */
        @SerialName("uppr_id") val upprId: Long,
        /** 用户 UID */
        @SerialName("upprUid") val upprUid: Long,
        /** 谱面 ID */
        @SerialName("song_charts") val songChartId: Long,
        /** 歌曲 ID */
        @SerialName("song_info") val songId: Long,
        /** 谱面审核状态 */
        @SerialName("chart_review") val chartReview: Int,
        /** 谱面标准化状态 */
        @SerialName("chart_normalize") val chartNormalize: Int,
        /** 音频审核状态 */
        @SerialName("audio_review") val audioReview: Int,
        /** 图片审核状态 */
        @SerialName("img_review") val imgReview: Int,
        /** 媒体审核状态 */
        @SerialName("media_review") val mediaReview: Int,
        /** 音频标准化状态 */
        @SerialName("autio_normalize") val audioNormalize: Int,
        /** 更新日期 */
        @SerialName("update_date") val updateDate: String,
        /** 谱面包图片 */
        @SerialName("cover_img") val coverImg: String? = null,
        /** 谱面名 */
        @SerialName("song_name") val songName: String,
    )


    @Suppress("SameParameterValue")
    private suspend inline fun ApiClient.getPage(auth: Boolean, path: String, query: PageReq): WebResp<PageResp, CommonError> {
        // Refresh runs before building the request so applyAuth attaches the current token.
        if (auth) refreshToken()

        val webPath = buildUrl(path)
        val requestId = generateRequestId()
        Log.d("ApiClient", "GET(requestId=$requestId) $path")

        val response = httpClient.get(webPath) {
            applyAuth()
            applyRequestId(requestId)
            // The query is serialized to a JSON object so each field becomes one query parameter.
            // Null fields are skipped rather than sent as "null", and each value must be a
            // primitive, since jsonPrimitive throws on nested objects or arrays.
            json.encodeToJsonElement(PageReq.serializer(), query).jsonObject.forEach { (k, v) ->
                if (v is JsonNull) return@forEach
                parameter(k, v.jsonPrimitive.content)
            }
        }

        // Only 200 returns a body. A 401 notifies authListener but does not return, so it still
        // falls through to error(); every other status throws directly.
        when (response.status) {
            HttpStatusCode.OK -> return response.body()
            HttpStatusCode.Unauthorized -> authListener.onAuthenticationError(
                AuthError.UnauthorizedDuringRequest(
                    requestId,
                    path,
                    response
                )
            )
        }

        // The body is truncated to 100 characters to keep the exception message short.
        error("Error response for request[$requestId]: ${response.status} ${response.bodyAsText().take(100)}")
    }

    // ==================== Song review ====================

    @Serializable
    data class PageReq(val pageIndex: Int, val pageSize: Int)

    @Serializable
    data class SongPublishReviewBrief(
        val reviewId: Long,
        val displayId: String,
        val title: String,
        val subtitle: String,
        val artist: String,
        val uploaderUid: Long,
        val coverUrl: String,
        val submitTime: Instant,
        /** 0 待审核, 1 通过, 2 退回 */
        val status: Int,
    )

    @Serializable
    data class PageResp(val data: List<SongPublishReviewBrief>, val pageIndex: Int, val pageSize: Int, val total: Long)

    @Serializable
    data class SongPublishReviewDetail(
        val reviewId: Long,
        val displayId: String,
        val title: String,
        val subtitle: String,
        val description: String,
        val lyrics: String,
        val tags: List<TagItem>,
        val durationSeconds: Int,
        val audioUrl: String,
        val coverUrl: String,
        val creationType: Int,
        val originInfos: List<CreationTypeInfo>,
        val productionCrew: List<SongProductionCrew>,
        val externalLinks: List<ExternalLink>,
        val uploaderUid: Long,
        val uploaderName: String,
        val submitTime: Instant,
        val status: Int,
        val reviewComment: String? = null,
    )

    @Serializable
    data class ApproveReviewReq(val reviewId: Long, val comment: String? = null)

    @Serializable
    data class RejectReviewReq(val reviewId: Long, val comment: String)

    @Serializable
    data class ContributorCheckResp(val isContributor: Boolean)

    /** The signed-in user's own submissions. */
    suspend fun reviewPage(req: PageReq): WebResp<PageResp, CommonError> =
        client.getPage(true, "/publish/review/page", req)

    /** Every submission, for contributors. */
    suspend fun reviewPageContributor(req: PageReq): WebResp<PageResp, CommonError> =
        client.reviewPageGet(true, "/publish/review/page_contributor", req)

    /** [DetailReq.id] is the review id. */
    suspend fun reviewDetail(req: DetailReq): WebResp<SongPublishReviewDetail, CommonError> =
        client.get(true, "/publish/review/detail", req)

    suspend fun approve(req: ApproveReviewReq): WebResp<Unit, CommonError> =
        client.postReviewApprove(true, "/publish/review/approve", req)

    suspend fun reject(req: RejectReviewReq): WebResp<Unit, CommonError> =
        client.postRequest(true, "/publish/review/reject", req)

    suspend fun checkContributor(): WebResp<ContributorCheckResp, CommonError> =
        client.get(true, "/publish/contributor/check")
}
