package world.hachimi.app.publish

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.ktor.client.content.ProgressListener
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import world.hachimi.app.AppTest
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.module.PublishModule
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.auth.await
import world.hachimi.app.auth.click
import world.hachimi.app.auth.field
import world.hachimi.app.auth.shown
import world.hachimi.app.auth.signIn
import world.hachimi.host.Host
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

/**
 * A wide, tall window for this class's tests, set as Robolectric qualifiers in dp.
 */
@Config(qualifiers = "w1280dp-h2000dp")
class PublishTest : AppTest() {
    /**
     * hasText matches the whole text by default, not a part of it.
     */
    private fun await(text: String) = await(hasText(text))
    /**
     * Only the editable node with this label matches, so the label's own text node is skipped.
     */
    private fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)

    /**
     * The bytes are written before the file is handed to the picker; deleteOnExit removes it when
     * the JVM ends, not after the test.
     */
    private fun temp(ext: String, bytes: ByteArray) = File.createTempFile("hachimi", ".$ext").apply { writeBytes(bytes); deleteOnExit() }

    /** One second of silent 8 kHz 16-bit mono PCM. */
    private fun wav(): ByteArray = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + 16000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(16000).array()

    /**
     * The same bytes are compared below with what coverUrl serves, so the cover must be stored
     * unchanged.
     */
    private val png = Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

    /** The full form, then the work waits for review in my artworks. */
    @Test fun publishesWorkThatWaitsForReview() {
        signIn("alice@example.com", "alice-pass-1")
        click("发布作品")
        await("上传音频*")
        val audio = temp("wav", wav())
        click("选择文件")
        // Answers the picker that 选择文件 opened; answerPicker fails with "no picker is open" if none
        // was started.
        Host.answerPicker(compose.activity, audio)
        // The file name can sit inside a longer text, so a substring match.
        await(hasText(audio.name, substring = true))
        // The cover picker opens from the image itself, not from a labelled button.
        compose.onNode(hasContentDescription("Cover Image") and hasClickAction()).performClick()
        Host.answerPicker(compose.activity, temp("png", png))
        field(1).performTextInput("雨后的猫")
        // Typing part of a tag name brings a suggestion; clicking 钢琴 picks that tag.
        field(4).performTextInput("钢")
        await("钢琴")
        click("钢琴")
        field(4).performTextInput("雨声")
        // The IME action adds the typed text as a tag; the tags keep this order, asserted below as
        // 钢琴 then 雨声.
        field(4).performImeAction()
        await(hasText("雨声") and hasClickAction())
        click("添加外部链接")
        compose.onNode(hasContentDescription("ArrowDropDown")).performClick()
        click("哔哩哔哩")
        type("链接", "http://b23.tv/rain")
        click("添加")
        await("请使用 https:// 格式的链接")
        // Replacement swaps the whole text; typing would append to the refused link.
        compose.onNode(hasText("链接") and hasSetTextAction()).performTextReplacement("https://b23.tv/rain")
        click("添加")
        await("https://b23.tv/rain")
        click("提交作品")
        await("提交成功，请等待审核")
        await(hasText("雨后的猫") and hasText("待审核") and hasClickAction())
        // What the server got: both tags, the link and the picked cover.
        val d = runBlocking {
            // Page 0 of size 1 holds the newest own submission, so single() is this work and fails
            // if there is none.
            val id = api.publishModule.reviewPage(PublishModule.PageReq(0, 1)).okData<PublishModule.PageResp>().data.single().reviewId
            api.publishModule.reviewDetail(PublishModule.DetailReq(id)).okData<PublishModule.SongPublishReviewDetail>()
        }
        assertEquals(listOf("钢琴", "雨声"), d.tags.map { it.name })
        assertEquals("https://b23.tv/rain", d.externalLinks.single().url)
        assertArrayEquals(png, URL(d.coverUrl).readBytes())
    }

    /** A contributor pages through the review list, approves a work, and it shows on the home page. */
    @Test fun contributorPagesAndApproves() {
        signIn("carol@example.com", "carol-pass-3")
        runBlocking {
            // Ten works added over the API, enough with the rest for two pages ("1 / 2" below).
            repeat(10) { i ->
                val up = api.songModule.uploadAudioFile("a.wav", Buffer().apply { write(wav()) }, ProgressListener { _, _ -> })
                val req = SongModule.PublishReq(
                    "批量$i", "", "", "", emptyList(), up.okData<SongModule.UploadAudioFileResp>().tempId, "", 0,
                    emptyList(), emptyList(), emptyList(),
                )
                // Fails here if the server refused one, not later at the page count.
                check(api.songModule.publish(req).ok)
            }
        }
        click("审核作品")
        await("1 / 2")
        compose.onNode(hasContentDescription("Next page")).performClick()
        await("2 / 2")
        await("晴天的猫")
        // 批量9 is the newest, so it is on page 1, not page 2.
        check(!shown(hasText("批量9")))
        compose.onNode(hasContentDescription("Previous page")).performClick()
        await(hasText("批量9") and hasClickAction())
        click("批量9")
        await(hasText("通过") and hasClickAction())
        click("通过")
        await("已通过")
        click("首页")
        // 提交时间 gone means the review screen has left; 批量9 on the home shows that the approval took
        // effect.
        compose.waitUntil(10_000) { shown(hasText("最近发布")) && !shown(hasText("提交时间")) && shown(hasText("批量9")) }
    }

    /** After a contributor signs out, a user who is not one sees the notice; a form without title or audio, or audio the server cannot read, is refused. */
    @Test fun nonContributorNoticeAndRefusals() {
        signIn("carol@example.com", "carol-pass-3")
        click("审核作品")
        await("审核作品 (4)")
        click("个人资料")
        click("退出登录")
        signIn("bob@example.com", "bob-pass-2")
        click("审核作品")
        await("你还不是贡献者，为社区作出贡献，解锁更多功能吧")
        click("发布作品")
        await("提交作品")
        click("提交作品")
        await("请填写标题")
        field(1).performTextInput("无声")
        click("提交作品")
        await("请上传音频")
        click("选择文件")
        // PNG bytes under a .wav name: the content, not the name, is refused.
        Host.answerPicker(compose.activity, temp("wav", png))
        await("无法识别的音频，请上传 WAV 文件")
    }

    /**
     * Resolved from Koin on each use, so it is the client the app holds.
     */
    private val api: ApiClient get() = GlobalContext.get().get()
}
