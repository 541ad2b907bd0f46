/*
 * UI tests of the user space screen, built on the shared helpers from the auth package (signIn,
 * click, await, until, saved, shown). Each test signs in first, then reaches a space either
 * through the top bar's avatar menu or through the search. The tests check the play queue and the
 * saved preferences after logout, and that the bytes fetched back from the new avatar URL equal
 * the picked file.
 */
package world.hachimi.app.userspace

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import world.hachimi.app.AppTest
import world.hachimi.app.auth.await
import world.hachimi.app.auth.click
import world.hachimi.app.auth.saved
import world.hachimi.app.auth.shown
import world.hachimi.app.auth.signIn
import world.hachimi.app.auth.until
import world.hachimi.app.storage.PreferencesKeys
import world.hachimi.host.Host
import java.io.File
import java.net.URL
import java.util.Base64

@Config(qualifiers = "w1280dp-h2000dp")
class UserSpaceTest : AppTest() {
    /**
     * Signing in first puts alice's avatar button in the top bar; the helper returns only once
     * "写歌的人" shows, so callers act on a loaded space.
     */
    private fun mySpace() {
        signIn("alice@example.com", "alice-pass-1")
        compose.onNode(hasContentDescription("alice") and hasClickAction()).performClick()
        click("我的空间")
        await(hasText("写歌的人"))
    }

    /**
     * Only nodes inside a dialog match, so a dialog button with the same text as a screen control,
     * such as "退出登录", is picked and not the control.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Opens the change menu, picks the item, replaces the text of the dialog's single text field
     * and confirms, then waits until the new value is shown.
     */
    private fun edit(item: String, value: String) {
        click("更改")
        click(item)
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(value)
        inDialog("确定")
        await(hasText(value))
    }

    /** One's own space shows the profile and songs, play all fills the queue, logout signs out and clears what was saved. */
    @Test fun ownSpacePlaysAllAndLogsOut() {
        mySpace()
        await(hasText("夜行列车"))
        check(shown(hasText("alice")) && shown(hasText("UID: 1")))
        click("播放全部")
        // Compared as a set, so only which songs are queued is checked, not their order.
        assertEquals(setOf(101L, 102L), global.player.musicQueue.map { it.id }.toSet())
        click("退出登录")
        // The first click opened the confirmation dialog; this one confirms.
        inDialog("退出登录")
        await(hasText("登录") and hasClickAction())
        // The saved values are polled separately, since the login button can show before the store
        // is cleared.
        until { saved(PreferencesKeys.USER_UID) == null }
        check(!global.isLoggedIn && saved(PreferencesKeys.AUTH_ACCESS_TOKEN) == null && saved(PreferencesKeys.AUTH_REFRESH_TOKEN) == null)
    }

    /** The nickname (also in the top bar), the bio and the avatar change on one's own space. */
    @Test fun editsNicknameBioAndAvatar() {
        mySpace()
        edit("更改昵称", "alice2")
        await(hasContentDescription("alice2"))
        edit("更改简介", "新的简介")
        val png = Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        compose.onNode(hasContentDescription("User Avatar") and hasClickAction()).performClick()
        // The picker is answered with a temporary file, which deleteOnExit removes when the JVM
        // exits.
        Host.answerPicker(compose.activity, File.createTempFile("avatar", ".png").apply { writeBytes(png); deleteOnExit() })
        until { global.userInfo?.avatarUrl != null }
        assertArrayEquals(png, URL(global.userInfo!!.avatarUrl).readBytes())
    }

    /** Another user's space, found through the search, shows theirs with no edit or logout controls. */
    @Test fun otherUsersSpaceIsReadOnly() {
        signIn("alice@example.com", "alice-pass-1")
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        compose.onNode(hasSetTextAction()).performImeAction()
        click("用户")
        // The search field also holds "bob", so it is excluded to click the user's entry instead.
        compose.onNode(hasText("bob") and hasClickAction() and !hasSetTextAction()).performClick()
        await(hasText("爱听歌"))
        await(hasText("钢琴小品"))
        check(shown(hasText("UID: 2")) && !shown(hasText("更改")) && !shown(hasText("退出登录")))
        // The avatar still shows on another user's space, but it is not enabled.
        compose.onNode(hasContentDescription("User Avatar") and hasClickAction()).assertIsNotEnabled()
    }
}
