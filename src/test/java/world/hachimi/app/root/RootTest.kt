package world.hachimi.app.root

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import world.hachimi.app.AppTest
import world.hachimi.app.api.ApiClient
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route
import world.hachimi.app.storage.MyDataStore
import world.hachimi.app.storage.PreferenceKey
import world.hachimi.app.storage.PreferencesKeys
import world.hachimi.host.Host
import world.hachimi.stub.StubServer

/** A phone-sized window: the compact layout with its drawer. */
@Config(qualifiers = "w360dp-h800dp")
class RootTest : AppTest() {
    private val api: ApiClient get() = GlobalContext.get().get()
    /**
     * Null when the key was never stored or was removed.
     */
    private fun <T> saved(key: PreferenceKey<T>): T? = runBlocking { GlobalContext.get().get<MyDataStore>().get(key) }
    /** Idles the main looper on each try: a condition on app state alone would not let the app's main-thread work run. */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); cond() }
    /**
     * Unlike onNode, this raises no error when nothing matches.
     */
    private fun shows(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** A text of the screen shown, not a drawer entry of the same words. */
    private fun waitScreen(text: String) = waitFor { shows(hasText(text) and !isSelectable()) }
    /**
     * Back goes through the activity's dispatcher on the UI thread, as a system back press does.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun click(m: SemanticsMatcher) {
        waitFor { shows(m) }
        compose.onNode(m).performClick()
    }

    /** Opens a drawer entry from the top bar's menu. */
    private fun open(label: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        // isSelectable picks the drawer entry, not a screen text with the same words.
        click(hasText(label) and isSelectable())
    }

    /** Signs in from the top bar's login button, which opens the login screen. */
    private fun signIn() {
        waitFor { shows(hasText("登录") and hasClickAction()) }
        // Opens the login screen; the 登录 clicked further on is the form's button.
        click(hasText("登录") and hasClickAction())
        waitFor { global.nav.current == Route.Auth && shows(hasSetTextAction() and hasText("邮箱")) }
        compose.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput("alice@example.com")
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("alice-pass-1")
        click(hasText("登录") and hasClickAction())
        waitFor { shows(hasText("我已完成，继续")) }
        // Fetches the captcha page the app opened for the browser, which solves it before 我已完成，继续.
        Host.openStartedUrls()
        click(hasText("我已完成，继续"))
        waitFor { global.isLoggedIn && global.nav.current == Route.Root.Home }
    }

    /** The app starts to the home with the top bar, and the footer once a song plays; each drawer entry shows its screen, and back returns through them all. */
    @Test fun startsAndOpensEveryEntry() {
        waitScreen("最近发布")
        assertEquals(listOf(Route.Root.Home), global.nav.backStack.toList())
        // No footer player before a song plays.
        assertEquals(false, shows(hasContentDescription("Cover")))
        waitFor { shows(hasText("电子晨光")) }
        // The title can show in more than one list; the first node is clicked.
        compose.onAllNodes(hasText("电子晨光"))[0].performClick()
        waitFor { shows(hasContentDescription("Cover")) } // the footer player, once a song plays
        signIn()
        // A play-history entry, so 最近播放 shows one marked 刚刚.
        runBlocking { api.playHistoryModule.touch(101) }
        val screens = listOf(
            "音乐库" to "音乐库", "最近播放" to "刚刚", "我的歌单" to "我的歌单", "播放队列" to "播放队列 (1)",
            "我的作品" to "我的作品", "发布作品" to "制作人员", "审核作品" to "你还不是贡献者，为社区作出贡献，解锁更多功能吧",
            "委员会中心" to "委员会中心正在开发中，敬请期待", "个人资料" to "UID: 1", "设置" to "深色模式", "首页" to "最近发布",
        )
        screens.forEach { (label, text) -> open(label); waitScreen(text) }
        // Every entry pushes a route, 首页 too: Home plus 11 entries gives 12.
        assertEquals(screens.size + 1, global.nav.backStack.size)
        (listOf("最近发布") + screens.map { it.second }).dropLast(1).reversed().forEach { back(); waitScreen(it) }
        assertEquals(listOf(Route.Root.Home), global.nav.backStack.toList())
    }

    /** The dark-mode switch is saved under SETTINGS_DARK_MODE and a new start's initialize() restores it; following the system again removes it. */
    @Test fun darkModeSavedAndRestored() {
        open("设置")
        waitScreen("深色模式")
        val switches = compose.onAllNodes(isToggleable()) // follow the system, dark mode
        // Index 1 is the dark-mode switch; turning it on stores true.
        switches[1].performClick()
        waitFor { global.darkMode == true && saved(PreferencesKeys.SETTINGS_DARK_MODE) == true }
        val koin = GlobalContext.get()
        // A second GlobalStore over the same Koin singletons stands for a new start; only
        // initialize() reads the saved value back.
        val restarted = GlobalStore(koin.get(), koin.get(), koin.get(), koin.get()).apply { initialize() }
        waitFor { restarted.darkMode == true }
        // Following the system again removes the key, so both the saved value and darkMode are
        // null.
        switches[0].performClick()
        waitFor { global.darkMode == null && saved(PreferencesKeys.SETTINGS_DARK_MODE) == null }
    }

    /** A renewed token pair is saved; once the server knows the tokens no more, the next call signs out with an alert. */
    @Test fun authErrorSignsOut() {
        StubServer.accessTokenLifetime = 30.seconds // inside the app's refresh margin: each signed-in call renews the pair
        signIn()
        val first = api.accessToken
        open("我的歌单")
        waitScreen("什么也没有")
        // A new access token after the playlist call shows that the renewal ran.
        assertNotEquals(first, api.accessToken)
        waitFor { saved(PreferencesKeys.AUTH_ACCESS_TOKEN) == api.accessToken }
        back()
        // With every token forgotten, the next call gets a 401, and the refresh fails too.
        StubServer.reset() // the saved tokens are stale now
        open("我的歌单")
        waitFor { shows(hasText("登录已失效，请重新登录")) }
        assertEquals(false, global.isLoggedIn)
        // Sign-out clears the stored uid and refresh token as well, not only the state in memory.
        waitFor { saved(PreferencesKeys.USER_UID) == null && saved(PreferencesKeys.AUTH_REFRESH_TOKEN) == null }
        assertNull(global.userInfo)
        click(hasText("登录") and hasClickAction())
        waitFor { global.nav.current == Route.Auth }
    }
}
