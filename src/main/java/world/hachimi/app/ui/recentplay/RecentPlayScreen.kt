/*
 * Shows the user's recent-play history as a paged, scrollable list of cards, backed by a view
 * model supplied through Koin. The screen calls the view model's mounted and dispose hooks around
 * its lifetime, asks it for more rows whenever the list reaches its end, and forwards card clicks
 * to its play method. What is drawn depends on the view model's initialize status: a loading page,
 * a reload page that retries, or the list with a spinner while a further page is loading.
 */
package world.hachimi.app.ui.recentplay

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.time.Instant
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.InitializeStatus
import world.hachimi.app.model.RecentPlayViewModel
import world.hachimi.app.ui.component.LoadingPage
import world.hachimi.app.ui.component.ReloadPage
import world.hachimi.app.ui.theme.PreviewTheme
import world.hachimi.app.util.formatTime

@Composable
fun RecentPlayScreen(
    vm: RecentPlayViewModel = koinViewModel()
) {
    // Keyed on vm, so mounted and dispose always come in pairs, and a new view model instance gets
    // its own pair.
    DisposableEffect(vm) {
        vm.mounted()
        onDispose {
            vm.dispose()
        }
    }

    // Held outside AnimatedContent, so the scroll position is kept while the status changes.
    val state = rememberLazyListState()
    // Reading this here makes it the effect key below, so the effect restarts each time it flips.
    // For example, when the last row becomes fully visible it turns false, and the effect runs
    // once.
    val canScrollForward = state.canScrollForward

    // Load the next page once the list can no longer scroll forward
    LaunchedEffect(canScrollForward) {
        // The live state is checked again, and the call is skipped while loading, so one flip
        // cannot start a second request on top of a running one.
        if (!vm.loading && !state.canScrollForward) {
            vm.loadMore()
        }
    }

    // The content lambda uses its own status parameter, so the page that is fading out keeps
    // drawing the state it had.
    AnimatedContent(vm.initializeStatus, Modifier.fillMaxSize()) { status ->
        when (status) {
            InitializeStatus.INIT -> LoadingPage()
            InitializeStatus.FAILED -> ReloadPage(onReloadClick = { vm.retry() })
            InitializeStatus.LOADED -> {
                // The Box lets the spinner sit centred over the list while more rows load, without
                // replacing the rows already shown.
                Box(Modifier.fillMaxSize(), Alignment.TopStart) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = state,
                        contentPadding = PaddingValues(vertical = 24.dp),
                    ) {

                        item {

                        }

                        // Keying by id keeps each row's identity when pages are appended.
                        // LazyColumn requires the keys to be unique, so duplicate ids would fail
                        // here.
                        itemsIndexed(vm.history, key = { _, item -> item.id }) { idx, item ->
                            RecentPlayItem(
                                coverUrl = item.songInfo.coverUrl,
                                title = item.songInfo.title,
                                artist = item.songInfo.uploaderName,
                                playTime = item.playTime,
                                onPlayClick = {
                                    vm.play(item)
                                },
                                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)
                            )
                        }
                    }
                    if (vm.loading) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                }
            }
        }
    }
}

@Composable
private fun RecentPlayItem(
    coverUrl: String,
    title: String,
    artist: String,
    playTime: Instant,
    onPlayClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole fixed-height card is the click target for playing the song.
    Card(
        onClick = onPlayClick,
        modifier = modifier.height(72.dp)
    ) {
        Row(
            Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically
        ) {
            // The faint tint fills the cover area while the image is loading or if it fails.
            // fillMaxHeight with aspectRatio(1f) gives a square cover, 72 by 72 dp.
            Surface(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = "Cover Image",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxHeight().aspectRatio(1f)
                )
            }

            // weight(1f) takes the width left over, so the time label stays at the row's end.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(title, style = MaterialTheme.typography.bodyMedium)
                Text(artist, style = MaterialTheme.typography.bodySmall)
            }

            Text(
                text = formatTime(playTime, distance = true, precise = false),
                modifier = Modifier.padding(horizontal = 12.dp),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun Preview() = PreviewTheme(background = true) {

}
