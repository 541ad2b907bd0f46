package world.hachimi.app.auth

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import world.hachimi.app.AppTest
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.module.UserModule
import world.hachimi.app.storage.MyDataStore
import world.hachimi.app.storage.PreferenceKey
import world.hachimi.app.storage.PreferencesKeys
import world.hachimi.host.Host
import world.hachimi.stub.StubServer

/**
 * Polls without asserting: an empty match list gives false instead of throwing, so waitUntil can
 * call it over and over.
 */
fun AppTest.shown(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
/**
 * Fails the test if nothing matches within 10 seconds.
 */
fun AppTest.await(m: SemanticsMatcher) = compose.waitUntil(10_000) { shown(m) }
/**
 * When several clickable nodes carry the same text, the first in semantics order is used.
 */
fun AppTest.button(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0]
fun AppTest.click(text: String) {
    await(hasText(text) and hasClickAction())
    button(text).performClick()
}
/** Waits for app state that no node shows, letting the main looper run meanwhile. */
fun AppTest.until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
/**
 * Index among editable fields in semantics order, so it follows each screen's layout. On the reset
 * screen 0 is the email, 1 and 2 the new passwords, and 3 the code.
 */
fun AppTest.field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
fun <T> saved(key: PreferenceKey<T>): T? = runBlocking { GlobalContext.get().get<MyDataStore>().get(key) }

/** Confirms the captcha dialog once the browser has opened the captcha page. */
fun AppTest.passCaptcha() {
    await(hasText("我已完成，继续"))
    // The dialog is awaited first, so the captcha URL has already been started when Host handles
    // it.
    Host.openStartedUrls()
    click("我已完成，继续")
}

/** Fills the login form that is shown and submits it. */
fun AppTest.submitLogin(email: String, password: String) {
    // Replacement, not input, so a second submit after a failed one overwrites the old values
    // instead of appending to them.
    field(0).performTextReplacement(email)
    field(1).performTextReplacement(password)
    click("登录")
    passCaptcha()
}

/** Signs in from a root screen through the top bar's login button. */
fun AppTest.signIn(email: String, password: String) {
    click("登录")
    submitLogin(email, password)
    // Signing in shows no single node to wait for, so the app state is polled.
    until { global.isLoggedIn }
}

@Config(qualifiers = "w1280dp-h2000dp")
class AuthTest : AppTest() {
    private fun awaitCountdown() {
        await(hasText("秒后重新发送", substring = true))
        // A disabled countdown button shows that the code went out and that a resend is blocked
        // for now.
        compose.onNode(hasText("秒后重新发送", substring = true)).assertIsNotEnabled()
    }

    /** A wrong password shows the server's message and stays; the right one saves the user, returns and shows them. */
    @Test fun logsInAfterWrongPassword() {
        click("登录")
        submitLogin("alice@example.com", "wrong-pass")
        await(hasText("邮箱或密码错误"))
        // The wrong password neither signs in nor leaves the form.
        check(!global.isLoggedIn && shown(hasText("使用邮箱和密码登录")))
        submitLogin("alice@example.com", "alice-pass-1")
        await(hasContentDescription("alice") and hasClickAction())
        // The avatar can show before the tokens are written, so the store is polled before the
        // other keys are read.
        until { saved(PreferencesKeys.AUTH_REFRESH_TOKEN) != null }
        assertEquals(listOf(1L, "alice"), listOf(saved(PreferencesKeys.USER_UID), saved(PreferencesKeys.USER_NAME)))
        check(saved(PreferencesKeys.AUTH_ACCESS_TOKEN) != null)
    }

    /** Register in steps with the mailed code (countdown, passwords that differ), then log in with the new account. */
    @Test fun registersThenLogsIn() {
        click("登录")
        click("创建账号")
        field(0).performTextInput("dave@example.com")
        click("发送验证码")
        passCaptcha()
        awaitCountdown()
        // The code the stub server sent to this address; !! fails the test if none was sent.
        field(1).performTextInput(StubServer.lastCode("dave@example.com")!!)
        click("下一步")
        field(0).performTextInput("dave-pass-4")
        field(1).performTextInput("dave-pass-5")
        // Differing passwords keep the step from going on.
        button("下一步").assertIsNotEnabled()
        field(1).performTextReplacement("dave-pass-4")
        click("下一步")
        field(0).performTextInput("dave")
        click("确定")
        until { global.isLoggedIn }
        // After the name is confirmed the account is already signed in, and field 0 is now the
        // bio.
        field(0).performTextInput("新来的")
        click("完成")
        await(hasContentDescription("dave") and hasClickAction())
        compose.onNode(hasContentDescription("dave") and hasClickAction()).performClick()
        click("退出登录")
        signIn("dave@example.com", "dave-pass-4")
        val uid = global.userInfo!!.uid
        val api = GlobalContext.get().get<ApiClient>()
        // The bio is read back from the server, not from local state, so this proves it was saved.
        val bio = runBlocking { api.userModule.profile(UserModule.ProfileReq(uid)).okData<UserModule.PublicUserProfile>().bio }
        assertEquals("dave" to "新来的", global.userInfo!!.name to bio)
    }

    /** Reset a password with the mailed code (countdown, passwords that differ), then log in with the new one. */
    @Test fun resetsPasswordThenLogsIn() {
        click("登录")
        click("忘记密码？")
        field(0).performTextInput("bob@example.com")
        click("发送验证码")
        passCaptcha()
        awaitCountdown()
        field(1).performTextInput("bob-new-1")
        field(2).performTextInput("bob-new-2")
        field(3).performTextInput(StubServer.lastCode("bob@example.com")!!)
        // Submit stays disabled while the two new passwords differ.
        button("提交").assertIsNotEnabled()
        field(2).performTextReplacement("bob-new-1")
        click("提交")
        await(hasText("重置成功"))
        click("确定")
        submitLogin("bob@example.com", "bob-new-1")
        await(hasContentDescription("bob") and hasClickAction())
    }
}
