package world.hachimi.app.home

import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import world.hachimi.app.AppTest
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.auth.signIn
import world.hachimi.app.nav.Route
import java.net.URL
import java.time.Duration

@Config(qualifiers = "w1280dp-h800dp")
class HomeTest : AppTest() {
    /**
     * Counts nodes whose text equals the given text exactly.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(10_000, cond)
    // The player's media controller runs on main-looper tasks posted with a delay: the paused looper's clock is moved on.
    private fun waitPlaying(id: Long) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); global.player.playerState.songInfo?.id == id }
    private val titles = listOf("晴天的猫", "夜行列车", "钢琴小品", "电子晨光")

    /** The home shows each seed song once in the recent and once in the hot list; a card plays its song. */
    @Test fun homeListsSongsAndPlays() {
        // Two per title: one card in the recent list and one in the hot list.
        waitFor { titles.all { count(it) == 2 } }
        compose.onAllNodesWithText("钢琴小品")[0].performClick()
        waitPlaying(103)
        waitFor { count("钢琴小品") == 3 } // the footer shows it too
    }

    /** The top bar's search opens the results; no match shows the empty result; songs and (user tab) users match, and play / open. */
    @Test fun searchSongsAndUsers() {
        // At start the only editable field is the top bar's search.
        compose.waitUntilExactlyOneExists(hasSetTextAction(), 10_000)
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntilExactlyOneExists(hasText("什么也没有找到"), 10_000)
        // The results screen can hold more than one editable field, so the last one is used.
        compose.onAllNodes(hasSetTextAction()).onLast().apply { performTextReplacement("alice"); performImeAction() }
        waitFor { count("晴天的猫") == 1 && count("夜行列车") == 1 && count("什么也没有找到") == 0 }
        // Songs that do not match this user must not appear.
        assertEquals(0, count("钢琴小品") + count("电子晨光"))
        compose.onNodeWithText("夜行列车").performClick()
        waitPlaying(102)
        compose.onNodeWithText("用户").performClick()
        compose.waitUntilExactlyOneExists(hasContentDescription("User Avatar"), 10_000)
        compose.onNode(hasContentDescription("User Avatar") and hasText("alice")).performClick()
        // Route 1 is the uid of the account matched by the search.
        waitFor { global.nav.current == Route.Root.PublicUserSpace(1) }
    }

    /** Signed out, recent plays fails to the reload page; signed in, it lists the plays newest first, loads the next page (of 20) at the list's end, and a row plays. */
    @Test fun recentPlaysPagesAndPlays() {
        compose.onNodeWithText("最近播放").performClick()
        // Signed out, the page fails and offers a retry.
        compose.waitUntilExactlyOneExists(hasText("重试"), 10_000)
        signIn("alice@example.com", "alice-pass-1")
        val api = GlobalContext.get().get<ApiClient>()
        runBlocking { // 17 own (unreviewed) songs and the 4 seed songs played, oldest first: one more than a page
            val wav = URL(api.songModule.detail("JM-HAJI-101").okData<SongModule.PublicSongDetail>().audioUrl).readBytes()
            for (i in 1..17) {
                val up = api.songModule.uploadAudioFile("a.wav", Buffer().apply { write(wav) }) { _, _ -> }
                val req = SongModule.PublishReq("P$i", "", "", "", emptyList(), up.okData<SongModule.UploadAudioFileResp>().tempId,
                    "", 0, emptyList(), emptyList(), emptyList())
                // An unreviewed upload is touched by its review id.
                api.playHistoryModule.touch(api.songModule.publish(req).okData<SongModule.PublishResp>().reviewId)
            }
            // The seed songs are touched last, so they are the newest plays.
            for (id in 101L..104L) api.playHistoryModule.touch(id)
        }
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithText("最近播放").performClick() // a new visit loads the first page again
        waitFor { count("电子晨光") == 1 }
        val list = compose.onNode(hasScrollToIndexAction())
        // Newest first: 104 was touched last, then 103.
        list.onChildAt(0).assertTextContains("电子晨光")
        list.onChildAt(1).assertTextContains("钢琴小品")
        // P1 is the oldest of the 21 plays, so it is not on the first page of 20.
        assertEquals(0, count("P1"))
        // Reaching the end of the loaded page makes the list fetch the next one.
        list.performScrollToIndex(20)
        // P1 exists only once the second page has arrived, so the scroll is retried until it
        // succeeds.
        waitFor { runCatching { list.performScrollToNode(hasText("P1")) }.isSuccess }
        // The seed songs sit near the top, so the list scrolls back up.
        list.performScrollToNode(hasText("晴天的猫"))
        compose.onNodeWithText("晴天的猫").performClick()
        waitPlaying(101)
    }
}
