package world.hachimi.app.playlist

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import world.hachimi.app.AppTest
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.host.Host

/** Tall, at the default width: a wider qualifier keeps a dialog's text field from ever getting idle (Robolectric #8460). */
@Config(qualifiers = "h2000dp")
class PlaylistTest : AppTest() {
    private val api: ApiClient get() = GlobalContext.get().get()

    /** Waits while the main looper's clock goes on too (the player's and the session's delayed messages). */
    private fun until(c: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); c() }
    /**
     * Polls with the same clock advance, so delayed player messages run while it waits.
     */
    private fun waitFor(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor(hasText(text) and hasClickAction())
        // onNode needs exactly one match, so unlike the shared helper this fails if two clickable
        // nodes share the text.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    private fun signIn() {
        waitFor(hasText("登录") and hasClickAction())
        click("登录")
        // Fields are found by their label text, not by index.
        waitFor(hasSetTextAction() and hasText("邮箱"))
        compose.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput("alice@example.com")
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("alice-pass-1")
        click("登录")
        waitFor(hasText("我已完成，继续"))
        // The dialog is awaited first, so the captcha URL has already been started when Host
        // handles it.
        Host.openStartedUrls()
        click("我已完成，继续")
        until { global.isLoggedIn }
    }

    /** Opens the playlist [name] from the drawer's "my playlists". */
    private fun openPlaylist(name: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        click("我的歌单")
        waitFor(hasText(name) and hasClickAction())
        click(name)
        waitFor(hasText("播放全部"))
    }

    /**
     * Creates the playlist through the API instead of the UI and returns its id.
     */
    private fun newPlaylist(name: String, vararg songs: Long): Long = runBlocking {
        val id = api.playlistModule.create(PlaylistModule.CreatePlaylistReq(name, null, true))
            .okData<PlaylistModule.CreatePlaylistResp>().id
        // Songs are added in argument order, and the tests rely on that order.
        songs.forEach { api.playlistModule.addSong(PlaylistModule.AddSongReq(id, it)) }
        id
    }

    /** The footer's add dialog creates a playlist (a blank name keeps confirm disabled) and adds the playing song; the playlist shows it. */
    @Test fun createAddFromPlayerAndOpen() {
        signIn()
        waitFor(hasText("晴天的猫"))
        compose.onAllNodes(hasText("晴天的猫") and hasClickAction()).onFirst().performClick()
        until { global.player.playerState.songInfo?.id == 101L }
        // The footer's add-to-playlist button: the first button beside the playing song's cover.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasAnyDescendant(hasContentDescription("Cover"))), useUnmergedTree = true)
            .onFirst().performClick()
        waitFor(hasText("收藏到歌单"))
        click("新建歌单")
        val name = compose.onNode(hasSetTextAction() and hasText("歌单名称"))
        // A name of spaces only counts as blank.
        name.performTextInput("  ")
        // No enabled confirm button may exist anywhere, the add dialog's included.
        compose.onAllNodes(hasText("确定") and isEnabled()).assertCountEquals(0)
        name.performTextReplacement("通勤")
        compose.onNode(hasText("确定") and isEnabled()).performClick()
        // The new playlist's row, once the create dialog (whose name field holds the same text) has closed.
        val row = hasText("通勤") and hasClickAction() and !hasSetTextAction()
        waitFor(row)
        compose.onNode(row).performClick()
        // Confirm turns enabled only once a playlist row is picked.
        waitFor(hasText("确定") and isEnabled())
        compose.onNode(hasText("确定") and isEnabled()).performClick()
        // The add dialog closes after the song is added.
        until { compose.onAllNodesWithText("收藏到歌单").fetchSemanticsNodes().isEmpty() }

        openPlaylist("通勤")
        waitFor(hasText("晴天的猫") and hasText("1"))
        compose.onNodeWithText("1 首").assertExists()
    }

    /** The edit dialog (save disabled for a blank name) changes the name and privacy; the cover picker uploads a cover. */
    @Test fun editNamePrivacyAndCover() {
        signIn()
        val id = newPlaylist("旧名")
        openPlaylist("旧名")
        // Tapping the title opens the edit dialog.
        click("旧名")
        val name = compose.onNode(hasSetTextAction() and hasText("歌单名称"))
        name.performTextReplacement(" ")
        compose.onNodeWithText("保存").assertIsNotEnabled()
        name.performTextReplacement("新名")
        // The privacy switch is the only toggleable node on screen.
        compose.onNode(isToggleable()).performClick()
        click("保存")
        waitFor(hasText("Private"))
        compose.onNode(hasText("新名") and hasText("暂无介绍")).assertExists()

        compose.onNode(hasContentDescription("Playlist Cover Image") and hasClickAction()).performClick()
        // The picker request must be started before Host answers it.
        compose.waitForIdle()
        // A 4x4 RGB PNG in a temp file is enough for an image upload.
        val png = File.createTempFile("cover", ".png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        Host.answerPicker(compose.activity, png)
        until {
            // The server is polled, since the upload finishes after the picker returns.
            runBlocking { api.playlistModule.detailPrivate(PlaylistModule.PlaylistIdReq(id)) }
                .okData<PlaylistModule.DetailResp>().playlistInfo.coverUrl != null
        }
    }

    /** Play all puts the songs in the queue in order and plays the first; the row menu removes a song. */
    @Test fun playAllInOrderAndRemove() {
        signIn()
        // The order 103, 101, 102 is not sorted by id, so the queue must follow the playlist's
        // order.
        newPlaylist("歌单", 103, 101, 102)
        openPlaylist("歌单")
        click("播放全部")
        until { global.player.musicQueue.map { it.id } == listOf(103L, 101L, 102L) }
        until { global.player.playerState.songInfo?.id == 103L }

        // The first row is 103, the first song added.
        compose.onAllNodes(hasContentDescription("More")).onFirst().performClick()
        click("从歌单移除")
        waitFor(hasText("2 首"))
        // 101 stays and 103 is gone.
        compose.onNode(hasText("晴天的猫") and hasText("1")).assertExists()
        compose.onAllNodes(hasText("钢琴小品") and hasText("1")).assertCountEquals(0)
    }
}
