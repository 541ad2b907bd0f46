package world.hachimi.app.player

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import world.hachimi.app.AppTest
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.module.PlayHistoryModule
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.auth.click
import world.hachimi.app.auth.saved
import world.hachimi.app.auth.shown
import world.hachimi.app.auth.signIn
import world.hachimi.app.model.PlayerService
import world.hachimi.app.nav.Route
import world.hachimi.app.storage.PreferencesKeys
import java.time.Duration

@Config(qualifiers = "w1280dp-h800dp")
class PlayerTest : AppTest() {
    /**
     * Getters, so each read sees the current player state and Koin instances.
     */
    private val state get() = global.player.playerState
    private val device get() = GlobalContext.get().get<Player>()
    private val api get() = GlobalContext.get().get<ApiClient>()
    private val queue get() = global.player.musicQueue.map { it.id }

    /** Waits while the main looper and the clock go on, so that the session's and ExoPlayer's messages run. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); condition() }
    private fun card(title: String) = hasText(title) and hasClickAction()
    private fun clickCard(title: String) {
        waitFor { shown(card(title)) }
        compose.onAllNodes(card(title))[0].performClick()
    }
    /** Playing for 200 ms: past an end that Robolectric's AudioTrack may report for a song just loaded. */
    private fun steady() = state.isPlaying && state.currentMillis >= 200
    private fun play(title: String, id: Long) {
        clickCard(title)
        waitFor { state.songInfo?.id == id && steady() }
    }
    private fun tap(description: String) {
        waitFor { shown(hasContentDescription(description)) }
        // When a description appears more than once, the last node in semantics order is used.
        compose.onAllNodes(hasContentDescription(description)).onLast().performClick()
    }
    /**
     * Platform.openUrl starts an activity whose data is the URL. Robolectric hands out each
     * started intent once and gives null when none is left.
     */
    private fun opened() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.data?.toString()
    /**
     * The listener is never removed. Each call starts a new list, so events from before the call
     * are not in it.
     */
    private fun events() = mutableListOf<PlayEvent>().also { list -> device.addListener { list += it } }

    /** A home card plays its song through AndroidPlayer; the footer pauses and plays it; the lyrics line follows the position and a seek; the volume slider's value is kept and saved. */
    @Test fun playsPausesSeeksAndSavesVolume() {
        global.player.updateRepeatMode(true) // a song just loaded that is reported ended (see steady) replays instead of moving on
        play("晴天的猫", 101)
        assertTrue(runBlocking { device.isPlaying() })
        // The lyrics lines of song 101, split by line.
        assertEquals(listOf("晴天的猫", "在屋顶上睡觉", "风吹过来"), state.lyricsLines)
        tap("Pause")
        waitFor { !state.isPlaying }
        tap("Play")
        waitFor { state.isPlaying && state.currentLyricsLine == 1 }
        global.player.setSongProgress(0.8f)
        // At 0.8 of the song the position is at least 3200 ms, which is past the third lyrics
        // line's start.
        waitFor { state.currentLyricsLine == 2 && runBlocking { device.currentPosition() } >= 3200 }
        // The volume slider is the node with a SetProgress action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        // Saving runs after the state change, so the store is polled.
        waitFor { saved(PreferencesKeys.PLAYER_VOLUME) == 0.3f }
        assertEquals(0.3f, state.volume)
    }

    /**
     * The queue: cards queue up in the order played, and a quick second click supersedes a load in flight; next and
     * previous wrap around, shuffle picks another song, repeat replays an ended song and without it the next follows;
     * remove on the queue screen is saved, restore() brings the saved queue and volume back; clear empties it.
     */
    @Test fun queueNavigatesRemovesRestoresAndClears() {
        global.player.updateRepeatMode(true) // an end while the test is busy elsewhere replays instead of moving on
        play("晴天的猫", 101)
        clickCard("夜行列车")
        // This load is still running when the next card is clicked, so the later click must win.
        waitFor { state.fetchingSongId == 102L }
        play("钢琴小品", 103)
        // 500 ms of looper time pass, so a late finish of the superseded load would have shown by
        // now.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        assertEquals(103L, state.songInfo?.id)
        // 102 is queued even though it never played.
        assertEquals(listOf(101L, 102, 103), queue)
        tap("Skip Next")
        // Next from the last song (103) wraps to the first.
        waitFor { state.songInfo?.id == 101L && steady() }
        tap("Skip Previous")
        // Previous from the first song wraps to the last.
        waitFor { state.songInfo?.id == 103L && steady() }
        tap("Shuffle")
        tap("Skip Next")
        // With shuffle on, Next picks a song other than the current 103.
        waitFor { state.songInfo?.id in setOf(101L, 102L) && steady() }
        tap("Shuffle")
        val id = state.songInfo!!.id
        // Repeat is turned off directly, so the tap that follows turns it on through the button.
        global.player.updateRepeatMode(false)
        tap("Repeat")
        var seen = events()
        // At 0.9 the song ends soon, which raises PlayEvent.End.
        global.player.setSongProgress(0.9f)
        waitFor { PlayEvent.End in seen && state.isPlaying }
        assertEquals(id, state.songInfo?.id)
        // This tap turns repeat off again, so an end moves on to another song.
        tap("Repeat")
        seen = events()
        global.player.setSongProgress(0.9f)
        waitFor { PlayEvent.End in seen && state.songInfo?.id != id && steady() }

        click("播放队列")
        // The title counts the queue: 101, 102 and 103.
        waitFor { shown(hasText("播放队列 (3)")) }
        compose.onNode(hasContentDescription("Remove") and hasAnyAncestor(hasText("夜行列车"))).performClick()
        global.player.updateVolume(0.4f)
        // The saved queue is a string that holds display ids, so the removed song's id must be
        // gone from it.
        waitFor { queue == listOf(101L, 103L) && saved(PreferencesKeys.PLAYER_MUSIC_QUEUE)?.contains("JM-HAJI-102") == false }
        tap("Pause")
        waitFor { !state.isPlaying && saved(PreferencesKeys.PLAYER_VOLUME) == 0.4f }
        val koin = GlobalContext.get()
        // A new PlayerService with the same dependencies acts as a restart that reads only the
        // saved state.
        val restarted = PlayerService(global, api, koin.get(), device, koin.get(), global.scope)
        runBlocking { restarted.restore() }
        assertEquals(listOf(101L, 103L), restarted.musicQueue.map { it.id })
        assertEquals(0.4f, restarted.playerState.volume)
        click("清空")
        // A cleared queue is saved as an empty JSON array.
        waitFor { queue.isEmpty() && saved(PreferencesKeys.PLAYER_MUSIC_QUEUE) == "[]" }
    }

    private fun playCount(id: Long) = runBlocking { api.songModule.detail("JM-HAJI-$id").okData<SongModule.PublicSongDetail>().playCount }
    private fun history() = runBlocking {
        // The newest 10 entries of the signed-in account's history.
        api.playHistoryModule.cursor(PlayHistoryModule.CursorReq(size = 10)).okData<PlayHistoryModule.CursorResp>().list.map { it.songInfo.id }
    }

    /** A play is reported to the anonymous endpoint when signed out (the play count) and to the account when signed in (its history). */
    @Test fun touchGoesToAccountWhenSignedIn() {
        global.player.updateRepeatMode(true) // a replay after an end sends no second touch
        play("电子晨光", 104)
        // The anonymous play raises the public count, and the song's first play makes it 1.
        waitFor { playCount(104) == 1L }
        tap("Pause") // no replay of it while signing in
        waitFor { !state.isPlaying }
        signIn("alice@example.com", "alice-pass-1")
        play("钢琴小品", 103)
        // Only 103: the earlier signed-out play of 104 went to no account.
        waitFor { history() == listOf(103L) }
        assertEquals(6L, playCount(103))
    }

    /** The footer's cover opens the full player: lyrics; the origin's and the link dialog's links open through Platform.openUrl; an author in the staff dialog opens their space and shrinks the player. */
    @Test fun fullPlayerShowsLyricsDialogsAndLinks() {
        global.player.updateRepeatMode(true) // as above: a song just loaded stays instead of moving on
        play("晴天的猫", 101)
        play("夜行列车", 102)
        compose.onNode(hasContentDescription("Cover") and hasClickAction()).performClick()
        // A lyrics line of song 102, shown only once the full player is open.
        waitFor { global.playerExpanded && shown(hasText("穿过城市")) }
        tap("Origin")
        click("https://example.com/night-train")
        assertEquals("https://example.com/night-train", opened())
        click("\u786e\u5b9a")
        tap("Skip Previous")
        waitFor { state.songInfo?.id == 101L && shown(hasText("在屋顶上睡觉")) }
        tap("Links")
        click("bilibili: https://www.bilibili.com/video/BV1stub00101")
        assertEquals("https://www.bilibili.com/video/BV1stub00101", opened())
        click("\u786e\u5b9a")
        tap("Staff")
        // The first node with the name inside the staff dialog.
        compose.onAllNodes(hasText("alice") and hasAnyAncestor(isDialog()))[0].performClick()
        // Opening the author's space also collapses the full player.
        waitFor { !global.playerExpanded && global.nav.current == Route.Root.PublicUserSpace(1) }
    }
}
