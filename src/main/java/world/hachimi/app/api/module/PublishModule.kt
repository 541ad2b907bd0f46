package world.hachimi.app.api.module

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 谱面投稿 模块
 */
object PublishModule {
    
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
}
