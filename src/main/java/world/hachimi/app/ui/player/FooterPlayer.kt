/*
 * Draws the bottom player bar in three forms, all reading the shared player state from the
 * GlobalStore that Koin injects. FooterPlayer passes that state to FooterPlayerBoxContent inside a
 * BoxWithConstraints. CompactFooterPlayer and ExpandedFooterPlayer build their own layouts. While
 * a song's metadata is being fetched they show its preview metadata, and otherwise the loaded song
 * info. User actions go straight back to store.player or store.expandPlayer. Both layouts open the
 * queue in a focusable popup and pass a song id plus a fresh random nonce to AddToPlaylistDialog,
 * which starts the add flow on a PlaylistViewModel; CreatePlaylistDialog edits that view model's
 * fields while its flag is set.
 */
package world.hachimi.app.ui.player

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil3.compose.AsyncImage
import kotlin.random.Random
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.PlaylistViewModel
import world.hachimi.app.ui.insets.currentSafeAreaInsets
import world.hachimi.app.ui.player.components.SongControl
import world.hachimi.app.ui.player.components.SongProgress
import world.hachimi.app.ui.player.components.VolumeControl
import world.hachimi.app.ui.root.component.MusicQueue
import world.hachimi.app.util.singleLined

@Composable
fun FooterPlayer() {
    val store: GlobalStore = koinInject()

    val globalState = store.player.playerState

    Surface(shadowElevation = 2.dp) {
        BoxWithConstraints {
            // The content object is rebuilt from the player state on each recomposition and
            // invoked inside the BoxWithConstraints content lambda.
            with(FooterPlayerBoxContent(globalState)) { invoke() }
        }
    }
}


@Composable
fun CompactFooterPlayer(modifier: Modifier) {
    val store: GlobalStore = koinInject()
    val playerState = store.player.playerState

    // While fetchingMetadata is true, the next song's preview metadata is shown, so the bar
    // switches to the new cover before its full info arrives; otherwise songInfo is used.
    // derivedStateOf reruns this choice when the state it reads changes, and the cover stays null
    // if neither source has one.
    val displayedCover by remember { derivedStateOf { if (playerState.fetchingMetadata) playerState.previewMetadata?.coverUrl else playerState.songInfo?.coverUrl } }
    // Title and author fall back to an empty string, so the Text calls below never receive null.
    // For a loaded song the author shown is its uploaderName.
    val displayedTitle by remember { derivedStateOf { (if (playerState.fetchingMetadata) playerState.previewMetadata?.title else playerState.songInfo?.title) ?: "" } }
    val displayedAuthor by remember { derivedStateOf { (if (playerState.fetchingMetadata) playerState.previewMetadata?.author else playerState.songInfo?.uploaderName) ?: "" } }

    // Holds the song id to add, paired with a random nonce. Each click makes a new pair, so
    // clicking again for the same song still changes the LaunchedEffect keys in
    // AddToPlaylistDialog and reruns the add flow.
    var pendingSong by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    // Set by the queue button; cleared by the popup's dismiss request or by the queue's close
    // callback.
    var showQueue by remember { mutableStateOf(false) }

    // A click anywhere on the bar expands the full player; the icon buttons inside consume their
    // own clicks first.
    Box(
        modifier = modifier.clickable {
            store.expandPlayer()
        },
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            shadowElevation = 4.dp,
        ) {
            // The bottom safe-area inset is added before the fixed padding, so the content sits
            // above the bottom safe area.
            Column(
                modifier = Modifier
                    .padding(bottom = currentSafeAreaInsets().bottom)
                    .padding(horizontal = 24.dp, vertical = 12.dp)
            ) {
                Row(
                    modifier = Modifier.height(60.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cover
                    Surface(
                        modifier = Modifier.aspectRatio(1f),
                        shape = MaterialTheme.shapes.medium,
                        color = LocalContentColor.current.copy(0.12f),
                    ) {
                        // aspectRatio(1f) in the 60 dp row makes the cover a 60 dp square, and
                        // Crop fills it. The tinted Surface behind the image shows while the model
                        // is null or still loading.
                        AsyncImage(
                            model = displayedCover,
                            contentDescription = "Cover",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }

                    // weight(1f) gives the text all the width left over after the cover and the
                    // two buttons. maxLines = 1 stops long titles from growing the row past its 60
                    // dp.
                    Column(
                        modifier = Modifier.weight(1f).padding(horizontal = 16.dp)
                    ) {
                        Text(displayedTitle, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        Text(displayedAuthor, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    }

                    // With no loaded song this sets pendingSong to null, and the dialog's effect
                    // ignores a null id.
                    IconButton(
                        onClick = {
                            pendingSong = playerState.songInfo?.let { it.id to Random.nextLong() }
                        }
                    ) {
                        // PlaylistAdd icon
                        Icon(Icons.AutoMirrored.Rounded.PlaylistAdd, contentDescription = null)
                    }

                    IconButton(
                        onClick = {
                            showQueue = true
                        }
                    ) {
                        Icon(Icons.AutoMirrored.Rounded.PlaylistPlay, contentDescription = null)
                    }

                    // The popup is focusable, so an outside click or a back press triggers
                    // onDismissRequest.
                    if (showQueue) {
                        Popup(
                            alignment = Alignment.CenterEnd,
                            onDismissRequest = { showQueue = false },
                            properties = PopupProperties(focusable = true),
                        ) {
                            // While metadata loads, currentPlaying is fetchingSongId, so the queue
                            // marks the song being switched to rather than the one still in
                            // songInfo. The three trailing lambdas forward play, remove and clear
                            // to store.player.
                            MusicQueue(
                                { showQueue = false },
                                store.player.musicQueue,
                                currentPlaying = if (playerState.fetchingMetadata) playerState.fetchingSongId else playerState.songInfo?.id,
                                { store.player.playSongInQueue(it) },
                                { store.player.removeFromQueue(it) },
                                { store.player.clearQueue() }
                            )
                        }
                    }

                    // Both dialogs are composed on every pass but show nothing until their view
                    // model flags are set; they open in their own window, so placing them in this
                    // Row does not change its layout.
                    AddToPlaylistDialog(pendingSong?.first, pendingSong?.second)
                    CreatePlaylistDialog()
                }
            }
        }

        // The download progress is animated so the bar moves smoothly between updates. The
        // determinate bar is used only strictly between 0 and 1; at exactly 0 or 1 the
        // indeterminate bar runs instead. Example: 0.4 draws a 40% bar, while 0.0 shows the
        // sweeping bar.
        val loadingProgress by animateFloatAsState(playerState.downloadProgress)
        val progressVisible = loadingProgress > 0f && loadingProgress < 1f

        // The 2 dp strip shows loading while metadata is fetched or the player is buffering, and
        // playback position the rest of the time.
        if (playerState.fetchingMetadata || playerState.buffering) {
            // Crossfade fades between the indeterminate and determinate bars whenever
            // progressVisible flips.
            Crossfade(progressVisible) {
                if (it) {
                    LinearProgressIndicator(
                        progress = { loadingProgress },
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                        strokeCap = StrokeCap.Square
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                        strokeCap = StrokeCap.Square
                    )
                }
            }
        } else {
            val duration =
                (if (playerState.fetchingMetadata) playerState.previewMetadata?.duration?.inWholeMilliseconds
                else playerState.songInfo?.let { it.durationSeconds * 1000L }) ?: -1L

            // A missing duration falls back to -1, so the quotient is negative and coerceIn pins
            // the bar at 0. A zero duration gives infinity or NaN; infinity clamps to 1, and NaN
            // (0 ms into it) is taken as 0. Example: 30_000 ms into a 120 s song gives 30000 / 120000
            // = 0.25.
            LinearProgressIndicator(
                progress = { (playerState.currentMillis.toFloat() / duration).let { if (it.isNaN()) 0f else it }.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Square
            )
        }
    }
}

@Composable
fun ExpandedFooterPlayer() {
    val store: GlobalStore = koinInject()
    val player = store.player
    // The same state-selection rules as the compact bar apply here; this layout adds the transport
    // controls, seek bar and volume.
    val playerState = store.player.playerState

    val displayedCover by remember { derivedStateOf { if (playerState.fetchingMetadata) playerState.previewMetadata?.coverUrl else playerState.songInfo?.coverUrl } }
    val displayedTitle by remember { derivedStateOf { (if (playerState.fetchingMetadata) playerState.previewMetadata?.title else playerState.songInfo?.title) ?: "" } }
    val displayedAuthor by remember { derivedStateOf { (if (playerState.fetchingMetadata) playerState.previewMetadata?.author else playerState.songInfo?.uploaderName) ?: "" } }

    var showQueue by remember { mutableStateOf(false) }
    var pendingSong by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    // The safe-area padding comes before height(120.dp), so the inset is added on top of the 120
    // dp rather than taken from it. The inner padding then sits inside those 120 dp.
    Row(
        modifier = Modifier
            .padding(bottom = currentSafeAreaInsets().bottom)
            .height(120.dp)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only the cover expands the player here, unlike the compact bar, where the whole surface
        // is clickable.
        Surface(
            onClick = { store.expandPlayer() },
            modifier = Modifier.aspectRatio(1f),
            shape = MaterialTheme.shapes.medium,
            color = LocalContentColor.current.copy(0.12f),
        ) {
            AsyncImage(
                model = displayedCover,
                contentDescription = "Cover",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // The fixed 200 dp width keeps the control column from shifting as titles change length;
        // these texts are not limited to one line.
        Column(modifier = Modifier.padding(start = 16.dp).width(200.dp)) {
            Text(displayedTitle, style = MaterialTheme.typography.bodyMedium)
            Text(displayedAuthor, style = MaterialTheme.typography.bodySmall)
        }

        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {


            Row(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .align(Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // Shuffle and repeat modes are read from player and written back through its
                // update methods. updateDownloadProgress is passed as a lambda, so SongControl
                // reads the progress when it calls it, not as captured at this recomposition.
                SongControl(
                    Modifier.weight(1f).wrapContentWidth(),
                    playerState.isPlaying,
                    playerState.buffering,
                    player.shuffleMode,
                    {
                        player.updateShuffleMode(it)
                    },
                    player.repeatMode,
                    {
                        player.updateRepeatMode(it)
                    },
                    updateDownloadProgress = { playerState.downloadProgress },
                    onPlayPause = {
                        store.player.playOrPause()
                    },
                    onPrevious = {
                        store.player.previous()
                    },
                    onNext = {
                        store.player.next()
                    }
                )
                IconButton(
                    onClick = {
                        pendingSong = playerState.songInfo?.let { it.id to Random.nextLong() }
                    }
                ) {
                    // PlaylistAdd icon
                    Icon(Icons.AutoMirrored.Rounded.PlaylistAdd, contentDescription = null)
                }

                IconButton(
                    onClick = {
                        showQueue = true
                    }
                ) {
                    Icon(imageVector = Icons.AutoMirrored.Rounded.PlaylistPlay, contentDescription = null)
                }
            }

            Spacer(Modifier.height(12.dp))

            Row(
                Modifier
                    .fillMaxWidth()
                    , verticalAlignment = Alignment.Top
            ) {
                // As in the compact bar, an unknown duration falls back to -1.
                val duration =
                    (if (playerState.fetchingMetadata) playerState.previewMetadata?.duration?.inWholeMilliseconds
                    else playerState.songInfo?.let { it.durationSeconds * 1000L }) ?: -1L

                // While metadata is fetched, the position is forced to 0, so the old song's time
                // is not drawn against the new song's duration. Drags go to setSongProgress.
                // widthIn(max = 800.dp) caps the slider even when weight(1f) offers more width.
                SongProgress(
                    durationMillis = duration,
                    currentMillis = if (playerState.fetchingMetadata) 0L else playerState.currentMillis,
                    onProgressChange = { store.player.setSongProgress(it) },
                    modifier = Modifier.widthIn(max = 800.dp).weight(1f),
                )
                Spacer(Modifier.width(16.dp))
                // The volume is read from the player state and written back through updateVolume.
                VolumeControl(playerState.volume, { store.player.updateVolume(it) })
            }

        }

        // The same queue popup as the compact bar, anchored to the centre of the end edge.
        if (showQueue) {
            Popup(
                alignment = Alignment.CenterEnd,
                onDismissRequest = { showQueue = false },
                properties = PopupProperties(focusable = true)
            ) {
                MusicQueue(
                    { showQueue = false },
                    store.player.musicQueue,
                    currentPlaying = if (playerState.fetchingMetadata) playerState.fetchingSongId else playerState.songInfo?.id,
                    { store.player.playSongInQueue(it) },
                    { store.player.removeFromQueue(it) },
                    { store.player.clearQueue() }
                )
            }
        }

        AddToPlaylistDialog(pendingSong?.first, pendingSong?.second)
        CreatePlaylistDialog()
    }
}

/**
 * Shows the playlist picker whenever the view model's showPlaylistDialog is set; dismissing it
 * calls cancelAddToPlaylist. The card body comes from AddToPlaylistDialogCardContent built on the
 * same vm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddToPlaylistDialog(tobeAddedSongId: Long?, random: Long?, vm: PlaylistViewModel = koinViewModel()) {
    // Keyed on vm, id and nonce, so the effect reruns for every new pair, including the same id
    // with a new nonce. A null id, as on first composition or with no loaded song, does nothing.
    // The id is handed to the view model before addToPlaylist is called.
    LaunchedEffect(vm, tobeAddedSongId, random) {
        tobeAddedSongId?.let {
            vm.setToBeAddedSongId(it)
            vm.addToPlaylist()
        }
    }
    if (vm.showPlaylistDialog) {
        BasicAlertDialog(
            onDismissRequest = { vm.cancelAddToPlaylist() },
            modifier = Modifier.width(400.dp)
        ) {
            ElevatedCard(elevation = CardDefaults.elevatedCardElevation(defaultElevation = 8.dp), content = AddToPlaylistDialogCardContent(vm).content)
        }
    }
}

/**
 * Shown while showCreatePlaylistDialog is set. Every field writes straight into view model state.
 * Both the cancel button and an outside dismiss call cancelCreatePlaylist.
 */
@Composable
private fun CreatePlaylistDialog(vm: PlaylistViewModel = koinViewModel()) {
    if (vm.showCreatePlaylistDialog) {
        // The confirm button is enabled only when the name is not blank and no create operation is
        // running, so this dialog cannot send an empty name or a second request while one is in
        // flight.
        AlertDialog(
            onDismissRequest = { vm.cancelCreatePlaylist() },
            confirmButton = {
                TextButton(
                    onClick = { vm.confirmCreatePlaylist() },
                    enabled = !vm.createPlaylistName.isBlank() && !vm.createPlaylistOperating
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { vm.cancelCreatePlaylist() }
                ) {
                    Text("取消")
                }
            },
            title = {
                Text("新建歌单")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextField(
                        value = vm.createPlaylistName,
                        onValueChange = { vm.createPlaylistName = singleLined(it) },
                        label = { Text("歌单名称") },
                        singleLine = true
                    )

                    // The description keeps line breaks and always reserves three lines.
                    TextField(
                        value = vm.createPlaylistDescription,
                        onValueChange = { vm.createPlaylistDescription = it },
                        label = { Text("歌单描述") },
                        singleLine = false,
                        maxLines = 3,
                        minLines = 3
                    )

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This label marks the switch that sets createPlaylistPrivate.
                        Text("私有歌单")
                        Switch(
                            checked = vm.createPlaylistPrivate,
                            onCheckedChange = { vm.createPlaylistPrivate = it },
                            modifier = Modifier.padding(start = 16.dp)
                        )
                    }
                }
            }
        )
    }
}
