/*
 * Lays out the full-screen player in two forms: a compact single column where the cover and the
 * lyrics take turns, and an expanded side-by-side layout with the cover, title and controls on the
 * left and the lyrics on the right. Both forms take the whole PlayerUIState plus callbacks and
 * share the private helpers for cover, lyrics, title and controls, so a change to a helper shows
 * in both. While state.fetchingMetadata is true the helpers show previewMetadata and hold progress
 * at zero; once it clears they show songInfo. PlayerScreen pads a full-screen surface by the
 * safe-area insets and invokes what PlayerScreenBoxContent builds from the constrained box and the
 * store.
 */
package world.hachimi.app.ui.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import world.hachimi.app.getPlatform
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.PlayerUIState
import world.hachimi.app.ui.insets.currentSafeAreaInsets
import world.hachimi.app.ui.player.components.Album
import world.hachimi.app.ui.player.components.ExternalLinkDialog
import world.hachimi.app.ui.player.components.Lyrics
import world.hachimi.app.ui.player.components.OriginInfoDialog
import world.hachimi.app.ui.player.components.SongControl
import world.hachimi.app.ui.player.components.SongProgress
import world.hachimi.app.ui.player.components.StaffDialog

/**
 * The full player over the app, shown while global.playerExpanded.
 */
@Composable
fun PlayerScreen(global: GlobalStore = koinInject()) {
    // Padding the box by the bar and cutout heights keeps the top and bottom content out from
    // under the system bars, while the Surface behind it still fills the whole screen.
    val insets = currentSafeAreaInsets()
    Surface(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(top = insets.top, bottom = insets.bottom)) {
            // this is the BoxWithConstraints scope, so the content gets the size that is left
            // after the inset padding.
            PlayerScreenBoxContent(this, global)()
        }
    }
}

@Composable
fun CompactPlayerScreen(
    playerUIState: PlayerUIState,
    shuffleMode: Boolean,
    onShuffleModeChanged: (Boolean) -> Unit,
    repeatMode: Boolean,
    onRepeatModeChanged: (Boolean) -> Unit,
    onShrinkPlayerClicked: () -> Unit,
    onPlayOrPauseClicked: () -> Unit,
    onSkipPreviousClicked: () -> Unit,
    onSkipNextClicked: () -> Unit,
    onSeekStarted: (Float) -> Unit,
    onUserClicked: (Long) -> Unit,
) {
    // A tap on the cover switches to the lyrics, a tap on the lyrics back to the cover.
    var showLyrics by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        IconButton(onClick = onShrinkPlayerClicked, content = ComposableSingletonsPlayerScreenKt.compactShrinkButtonContent)
        // weight(1f) gives the cover or lyrics all the height left after the button, title and
        // controls, which keeps the controls at the bottom at any height. showLyrics is remembered
        // in this composition, so the compact player opens on the cover each time it is composed
        // again.
        Crossfade(showLyrics, Modifier.weight(1f).fillMaxWidth()) { lyrics ->
            if (lyrics) {
                // The clickable covers the whole lyrics area, so any tap there, not only a tap on
                // a line, goes back to the cover.
                PlayerLyrics(playerUIState, Modifier.fillMaxSize().clickable { showLyrics = false })
            } else {
                Album(displayedCover(playerUIState), { showLyrics = true }, Modifier.fillMaxSize())
            }
        }
        SongTitle(playerUIState, onUserClicked)
        Spacer(Modifier.height(12.dp))
        PlayerControls(
            playerUIState, shuffleMode, onShuffleModeChanged, repeatMode, onRepeatModeChanged,
            onPlayOrPauseClicked, onSkipPreviousClicked, onSkipNextClicked, onSeekStarted,
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
fun ExpandedPlayerScreen(
    playerUIState: PlayerUIState,
    shuffleMode: Boolean,
    onShuffleModeChanged: (Boolean) -> Unit,
    repeatMode: Boolean,
    onRepeatModeChanged: (Boolean) -> Unit,
    onShrinkPlayerClicked: () -> Unit,
    onPlayOrPauseClicked: () -> Unit,
    onSkipPreviousClicked: () -> Unit,
    onSkipNextClicked: () -> Unit,
    onSeekStarted: (Float) -> Unit,
    onUserClicked: (Long) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        IconButton(onClick = onShrinkPlayerClicked, content = ComposableSingletonsPlayerScreenKt.expandedShrinkButtonContent)
        // Both halves take weight(1f), so they split equally the width left after the 48dp gap.
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(48.dp)) {
            Column(
                Modifier.weight(1f).fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // widthIn caps the cover at 400dp, and weight with fill = false lets it shrink in
                // short windows without being stretched, which keeps the title and controls in
                // view. Its click does nothing here because the lyrics are always beside it.
                Album(displayedCover(playerUIState), {}, Modifier.widthIn(max = 400.dp).weight(1f, fill = false))
                Spacer(Modifier.height(24.dp))
                SongTitle(playerUIState, onUserClicked)
                Spacer(Modifier.height(12.dp))
                PlayerControls(
                    playerUIState, shuffleMode, onShuffleModeChanged, repeatMode, onRepeatModeChanged,
                    onPlayOrPauseClicked, onSkipPreviousClicked, onSkipNextClicked, onSeekStarted,
                )
            }
            PlayerLyrics(playerUIState, Modifier.weight(1f).fillMaxSize())
        }
    }
}

/**
 * While metadata is being fetched, the preview's cover is shown, otherwise the loaded song's
 * cover; either can be null, and then Album gets a null URL.
 */
private fun displayedCover(state: PlayerUIState): String? =
    if (state.fetchingMetadata) state.previewMetadata?.coverUrl else state.songInfo?.coverUrl

/**
 * Passes fetchingMetadata as the loading flag and the surface colour as fadeColor, which matches
 * the Surface that PlayerScreen draws behind both layouts.
 */
@Composable
private fun PlayerLyrics(state: PlayerUIState, modifier: Modifier) = Lyrics(
    loading = state.fetchingMetadata,
    currentLine = state.currentLyricsLine,
    lines = state.lyricsLines,
    fadeColor = MaterialTheme.colorScheme.surface,
    modifier = modifier,
)

/**
 * Title and author, with buttons for the staff, origin and link dialogs of the loaded song.
 */
@Composable
private fun SongTitle(state: PlayerUIState, onUserClicked: (Long) -> Unit) {
    // Title and author follow the same rule as the cover, preview while fetching and the loaded
    // song after; a missing author becomes an empty string, so the author line keeps its place.
    val title = if (state.fetchingMetadata) state.previewMetadata?.title else state.songInfo?.title
    val author = if (state.fetchingMetadata) state.previewMetadata?.author else state.songInfo?.uploaderName
    // song is non-null only when the loaded info is current. It gates the author click, the three
    // buttons and the dialogs, so none of them can act on an old song while a fetch runs.
    val song = state.songInfo.takeIf { !state.fetchingMetadata }
    // Dialog codes: 0 is none, 1 is staff, 2 is origin, 3 is links; every dismissal writes 0.
    var dialog by remember { mutableStateOf(0) }
    AnimatedContent(title, content = ComposableSingletonsPlayerScreenKt.songTitleContent)
    Text(
        author ?: "",
        modifier = Modifier.fillMaxWidth().wrapContentWidth()
            .clickable(enabled = song != null) { song?.let { onUserClicked(it.uploaderUid) } },
        style = MaterialTheme.typography.bodyMedium,
    )
    Row(Modifier.fillMaxWidth().wrapContentWidth()) {
        IconButton(onClick = { dialog = 1 }, enabled = song != null) { Icon(Icons.Default.Groups, "Staff") }
        // Origin and Links are enabled only when their list is present and not empty, so these
        // dialogs never open on nothing; isNullOrEmpty also covers a null song.
        IconButton(onClick = { dialog = 2 }, enabled = !song?.originInfos.isNullOrEmpty()) { Icon(Icons.Default.Info, "Origin") }
        IconButton(onClick = { dialog = 3 }, enabled = !song?.externalLinks.isNullOrEmpty()) { Icon(Icons.Default.Link, "Links") }
    }
    // Dialogs draw only while song is non-null, and dialog keeps its value meanwhile, so an open
    // dialog is hidden during a fetch and shows again for the next loaded song.
    if (song != null) when (dialog) {
        1 -> StaffDialog(
            onDismissRequest = { dialog = 0 },
            uploaderUid = song.uploaderUid,
            uploaderName = song.uploaderName,
            crew = song.productionCrew,
            onNavToAuthorClick = {
                dialog = 0
                onUserClicked(it)
            },
        )
        // Both link dialogs open URLs through getPlatform().openUrl and stay open after a link is
        // opened.
        2 -> OriginInfoDialog({ dialog = 0 }, song.originInfos, { getPlatform().openUrl(it) })
        3 -> ExternalLinkDialog({ dialog = 0 }, song.externalLinks, { getPlatform().openUrl(it) })
    }
}

@Composable
private fun PlayerControls(
    state: PlayerUIState,
    shuffleMode: Boolean,
    onShuffleModeChanged: (Boolean) -> Unit,
    repeatMode: Boolean,
    onRepeatModeChanged: (Boolean) -> Unit,
    onPlayOrPauseClicked: () -> Unit,
    onSkipPreviousClicked: () -> Unit,
    onSkipNextClicked: () -> Unit,
    onSeekStarted: (Float) -> Unit,
) {
    // Duration in milliseconds from whichever source is current: the preview's Duration is
    // converted directly, and the loaded durationSeconds is multiplied by 1000, e.g. 215 s gives
    // 215000. When the current source is null, -1 is passed.
    val duration = (if (state.fetchingMetadata) state.previewMetadata?.duration?.inWholeMilliseconds
    else state.songInfo?.let { it.durationSeconds * 1000L }) ?: -1L
    // The position is held at 0 during a fetch, so the bar never shows the previous song's
    // position against the new duration.
    SongProgress(
        durationMillis = duration,
        currentMillis = if (state.fetchingMetadata) 0L else state.currentMillis,
        onProgressChange = onSeekStarted,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(12.dp))
    // The busy flag covers a metadata fetch as well as audio buffering. updateDownloadProgress is
    // a lambda that reads state.downloadProgress, so the value is read where the indicator uses it
    // and not when this call is made.
    SongControl(
        Modifier.fillMaxWidth().wrapContentWidth(),
        state.isPlaying,
        state.fetchingMetadata || state.buffering,
        shuffleMode,
        onShuffleModeChanged,
        repeatMode,
        onRepeatModeChanged,
        updateDownloadProgress = { state.downloadProgress },
        onPlayPause = onPlayOrPauseClicked,
        onPrevious = onSkipPreviousClicked,
        onNext = onSkipNextClicked,
    )
}
