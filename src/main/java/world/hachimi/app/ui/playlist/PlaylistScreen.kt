/*
 * Shows the user's playlists as a screen whose content follows the view model's initialization
 * status. The view model's lifecycle calls are tied to this composable's presence in the
 * composition. While initializing it shows a loading page, and after a failure it shows a reload
 * page that retries. Once loaded it shows either an empty-state message or an adaptive grid of
 * playlist cards. Tapping a card pushes that playlist's detail route onto the shared navigation
 * held by the global store.
 */
package world.hachimi.app.ui.playlist

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.InitializeStatus
import world.hachimi.app.model.PlaylistViewModel
import world.hachimi.app.nav.Route
import world.hachimi.app.ui.component.LoadingPage
import world.hachimi.app.ui.component.ReloadPage
import world.hachimi.app.ui.playlist.components.PlaylistItem

@Composable
fun PlaylistScreen(vm: PlaylistViewModel = koinViewModel()) {
    // Keyed on vm, so mounted runs when the screen enters composition or the view model instance
    // changes, and dispose runs when it leaves or before re-running for a new instance. Each
    // mounted call is therefore paired with exactly one dispose.
    DisposableEffect(vm) {
        vm.mounted()
        onDispose { vm.dispose() }
    }
    val store: GlobalStore = koinInject()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "我的歌单",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 24.dp),
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(24.dp))
        // Cross-fades between the status branches whenever initializeStatus changes, and
        // weight(1f) gives it all height left below the title and spacer.
        AnimatedContent(
            vm.initializeStatus,
            modifier = Modifier
                .weight(1f)
        ) {
            when (it) {
                InitializeStatus.INIT -> {
                    LoadingPage()
                }

                InitializeStatus.FAILED -> {
                    // Only the failed state offers retry, and it is left to the view model to move
                    // the status back through loading.
                    ReloadPage(
                        onReloadClick = { vm.retry() }
                    )
                }

                InitializeStatus.LOADED -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                    ) {
                        // An empty list after a successful load shows centered text instead of an
                        // empty grid.
                        if (vm.playlists.isEmpty()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("什么也没有")
                            }
                        } else {
                            // Fits as many columns as allow at least 160dp each. With 24dp
                            // spacing, a 472dp-wide area holds 2 columns, since 3 would need 3*160
                            // + 2*24 = 528dp.
                            LazyVerticalGrid(
                                GridCells.Adaptive(160.dp),
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 24.dp),
                                verticalArrangement = Arrangement.spacedBy(24.dp),
                                horizontalArrangement = Arrangement.spacedBy(24.dp)
                            ) {
                                // Keying by id keeps each card's state tied to its playlist when
                                // the list changes, so ids must be unique, as lazy grids reject
                                // duplicate keys. The click passes the same id to the detail
                                // route.
                                itemsIndexed(
                                    vm.playlists,
                                    key = { _, item -> item.id }) { _, item ->
                                    PlaylistItem(
                                        item.coverUrl,
                                        item.name,
                                        item.songsCount,
                                        item.createTime,
                                        { store.nav.push(Route.Root.MyPlaylist.Detail(item.id)) },
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }
                        // Drawn last in the Box, so it overlays the grid or empty text while a
                        // later reload runs, without replacing the loaded content.
                        if (vm.playlistIsLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    }
                }
            }
        }
    }
}
