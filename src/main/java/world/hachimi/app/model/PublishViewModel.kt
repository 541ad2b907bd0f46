/*
 * Holds every field of the song publish form as Compose state and submits it as one PublishReq.
 * Picking audio or a cover uploads the file at once with a progress listener, and a successful
 * response stores a temporary id. publish refuses to run while either upload is in flight or
 * before an audio id exists. Tag input starts a search job per change, tagged with an increasing
 * sequence number, and each new job cancels the one before. After a successful publish the form is
 * cleared and navigation moves to the user's artwork page.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.name
import io.github.vinceglb.filekit.readBytes
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.io.Buffer
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.logging.Logger
import world.hachimi.app.nav.Route

/**
 * The publish form: audio and cover are uploaded as soon as they are picked, and the submission
 * refers to them by the temporary ids the server returns.
 */
class PublishViewModel(
    val global: GlobalStore,
    val api: ApiClient,
) : ViewModel() {
    /**
     * Each field is its own state, so editing one row updates only that row. Rows with both fields
     * blank are dropped on publish.
     */
    class CrewEntry(role: String = "", name: String = "") {
        var role by mutableStateOf(role)
        var name by mutableStateOf(name)
    }

    var audioFileName by mutableStateOf<String?>(null)
        private set
    /**
     * Taken from the server's upload response, not measured locally.
     */
    var audioDurationSeconds by mutableStateOf(0)
        private set
    var audioUploading by mutableStateOf(false)
        private set
    /**
     * Backed by a float state, so the frequent progress updates are not boxed.
     */
    val audioUploadProgress: Float get() = audioProgress.floatValue
    private val audioProgress = mutableFloatStateOf(0f)
    /**
     * Set only by a successful upload; a later failed pick keeps the earlier id and file name.
     */
    private var audioTempId: String? = null

    /** The picked image's bytes, shown while and after it uploads. */
    var coverImage by mutableStateOf<ByteArray?>(null)
        private set
    var coverImageUploading by mutableStateOf(false)
        private set
    val coverImageUploadProgress: Float get() = coverProgress.floatValue
    private val coverProgress = mutableFloatStateOf(0f)
    /**
     * Cleared as soon as a new image is picked, so publish sends an empty cover id unless that
     * upload succeeds.
     */
    private var coverTempId: String? = null

    var title by mutableStateOf("")
    var subtitle by mutableStateOf("")
    var description by mutableStateOf("")

    var tags by mutableStateOf(emptyList<SongModule.TagItem>())
        private set
    var tagInput by mutableStateOf("")
        private set
    var tagCandidates by mutableStateOf(emptyList<SongModule.TagItem>())
        internal set
    var tagSearching by mutableStateOf(false)
        internal set
    var tagCreating by mutableStateOf(false)
        private set
    internal val tagSearchMutex = Mutex()
    /**
     * Left internal, like the setters of tagCandidates and tagSearching, for code outside this
     * class.
     */
    internal var tagSearchSign = 0L
    /**
     * Incremented for each search started; its value goes to searchTags as that search's sign.
     */
    private var tagSearchSeq = 0L
    private var tagSearchJob: Job? = null

    /** 0 原创, 1 二创 (from an original), 2 三创 (from a derivative of an original). */
    var creationType by mutableStateOf(0)
    var originTitle by mutableStateOf("")
    var originLink by mutableStateOf("")
    var derivativeId by mutableStateOf("")
    var derivativeTitle by mutableStateOf("")
    var derivativeArtist by mutableStateOf("")
    var derivativeBv by mutableStateOf("")

    val externalLinks = mutableStateListOf<SongModule.ExternalLink>()
    val crew = mutableStateListOf<CrewEntry>()

    var publishing by mutableStateOf(false)
        private set

    /**
     * Public so a progress listener given this view model can report through it.
     */
    fun setAudioUploadProgress(progress: Float) {
        audioProgress.floatValue = progress
    }

    fun setCoverImageUploadProgress(progress: Float) {
        coverProgress.floatValue = progress
    }

    fun pickAudio() {
        // A second pick is ignored while an upload runs.
        if (audioUploading) return
        viewModelScope.launch {
            try {
                val file = FileKit.openFilePicker(type = FileKitType.File(setOf("mp3", "wav", "flac"))) ?: return@launch
                val bytes = file.readBytes()
                // Progress is reset before the flag is raised, so the bar never shows the previous
                // upload's value.
                audioProgress.floatValue = 0f
                audioUploading = true
                // The listener gets the total byte count to turn sent bytes into a fraction.
                val resp = api.songModule.uploadAudioFile(
                    file.name, Buffer().apply { write(bytes) }, AudioUploadProgressListener(this@PublishViewModel, bytes.size.toLong())
                )
                if (resp.ok) {
                    val data = resp.okData<SongModule.UploadAudioFileResp>()
                    audioTempId = data.tempId
                    audioDurationSeconds = data.durationSeconds
                    audioFileName = file.name
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to upload audio", e)
                global.alert(e.message)
            } finally {
                audioUploading = false
            }
        }
    }

    fun pickCoverImage() {
        if (coverImageUploading) return
        viewModelScope.launch {
            try {
                val file = FileKit.openFilePicker(type = FileKitType.Image) ?: return@launch
                val bytes = file.readBytes()
                // The picture is shown before its upload finishes.
                coverImage = bytes
                coverTempId = null
                coverProgress.floatValue = 0f
                coverImageUploading = true
                val resp = api.songModule.uploadCoverImage(
                    file.name, Buffer().apply { write(bytes) }, CoverImageUploadProgressListener(this@PublishViewModel, bytes.size.toLong())
                )
                if (resp.ok) {
                    coverTempId = resp.okData<SongModule.UploadImageResp>().tempId
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to upload cover image", e)
                global.alert(e.message)
            } finally {
                coverImageUploading = false
            }
        }
    }

    fun updateTagInput(value: String) {
        tagInput = value
        // Any pending search is cancelled first, so only the latest input can produce results.
        tagSearchJob?.cancel()
        // Blank input clears the candidates without searching.
        if (value.isBlank()) {
            tagCandidates = emptyList()
            return
        }
        // For example, typing "ab" and then "abc" starts searches with signs 1 and 2, and the
        // first job is cancelled.
        val sign = ++tagSearchSeq
        tagSearchJob = viewModelScope.launch { searchTags(this@PublishViewModel, value.trim(), sign) }
    }

    fun selectTag(tag: SongModule.TagItem) {
        // A tag already chosen (same id) is not added twice, but the input is still cleared.
        if (tags.none { it.id == tag.id }) tags = tags + tag
        tagSearchJob?.cancel()
        tagInput = ""
        tagCandidates = emptyList()
    }

    fun removeTag(index: Int) {
        // Removes by position; an index out of range leaves the list unchanged.
        tags = tags.filterIndexed { i, _ -> i != index }
    }

    /** Adds the typed tag: an existing candidate of that name is selected, otherwise the tag is created. */
    fun addTag() {
        val name = tagInput.trim()
        // tagCreating blocks a second create while one is running.
        if (name.isEmpty() || tagCreating) return
        // Only an exact, case-sensitive name match among the current candidates is reused.
        tagCandidates.firstOrNull { it.name == name }?.let { return selectTag(it) }
        viewModelScope.launch {
            tagCreating = true
            try {
                val resp = api.songModule.tagCreate(SongModule.TagCreateReq(name))
                if (resp.ok) {
                    // The created tag is selected under the typed name with the id the server
                    // returned.
                    selectTag(SongModule.TagItem(resp.okData<SongModule.TagCreateResp>().id, name))
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to create tag", e)
                global.alert(e.message)
            } finally {
                tagCreating = false
            }
        }
    }

    fun addExternalLink(platform: String, url: String) {
        externalLinks.add(SongModule.ExternalLink(platform, url))
    }

    fun removeExternalLink(index: Int) {
        externalLinks.removeAt(index)
    }

    fun addCrew() {
        crew.add(CrewEntry())
    }

    fun removeCrew(index: Int) {
        crew.removeAt(index)
    }

    fun publish() {
        if (publishing) return
        // Checks run in order, and the first failure alerts and returns without publishing.
        if (title.isBlank()) return global.alert("请填写标题")
        if (audioUploading || coverImageUploading) return global.alert("请等待上传完成")
        val audio = audioTempId ?: return global.alert("请上传音频")
        // Type 1 adds one origin entry with originType 0; type 2 adds that entry plus a derivative
        // entry with originType 1. Blank fields become null.
        val origins = buildList {
            if (creationType >= 1) add(
                SongModule.CreationTypeInfo(title = originTitle.trim().ifEmpty { null }, url = originLink.trim().ifEmpty { null }, originType = 0)
            )
            // A non-empty derivativeBv is turned into a full video URL by prefixing it.
            if (creationType >= 2) add(
                SongModule.CreationTypeInfo(
                    songDisplayId = derivativeId.trim().ifEmpty { null },
                    title = derivativeTitle.trim().ifEmpty { null },
                    artist = derivativeArtist.trim().ifEmpty { null },
                    url = derivativeBv.trim().ifEmpty { null }?.let { "https://www.bilibili.com/video/$it" },
                    originType = 1,
                )
            )
        }
        // Built before launching, so edits made while the request is in flight do not change it.
        // The title and subtitle are trimmed but the description is not, lyrics are always empty,
        // and a missing cover id is sent as an empty string.
        val req = SongModule.PublishReq(
            title = title.trim(),
            subtitle = subtitle.trim(),
            description = description,
            lyrics = "",
            tagIds = tags.map { it.id },
            audioFileTempId = audio,
            coverFileTempId = coverTempId ?: "",
            creationType = creationType,
            originInfos = origins,
            productionCrew = crew.filter { it.role.isNotBlank() || it.name.isNotBlank() }
                .map { SongModule.SongProductionCrew(role = it.role.trim(), personName = it.name.trim()) },
            externalLinks = externalLinks.toList(),
        )
        viewModelScope.launch {
            publishing = true
            try {
                val resp = api.songModule.publish(req)
                if (resp.ok) {
                    Logger.i(TAG, "Published ${resp.okData<SongModule.PublishResp>().songDisplayId}")
                    // The form is cleared before navigating, so reopening it starts empty.
                    clear()
                    global.alert("提交成功，请等待审核")
                    // Back to the page the form was opened from when that was my artworks, else onto it.
                    global.nav.back()
                    global.nav.push(Route.Root.CreationCenter.MyArtwork)
                } else {
                    global.alert(resp.errData<CommonError>().msg)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to publish", e)
                global.alert(e.message)
            } finally {
                publishing = false
            }
        }
    }

    private fun clear() {
        // Upload flags and progress values are left as they are; publishing is reset by the
        // caller's finally.
        audioFileName = null; audioDurationSeconds = 0; audioTempId = null
        coverImage = null; coverTempId = null
        title = ""; subtitle = ""; description = ""
        tags = emptyList(); tagInput = ""; tagCandidates = emptyList()
        creationType = 0; originTitle = ""; originLink = ""
        derivativeId = ""; derivativeTitle = ""; derivativeArtist = ""; derivativeBv = ""
        externalLinks.clear(); crew.clear()
    }

    companion object {
        private const val TAG = "PublishViewModel"
    }
}
