/*
 * Shows the home page: a loading page until the main view model has loaded, a reload page if
 * loading failed, and otherwise one adaptive grid with two titled song sections. The view model's
 * initializeStatus picks which of the three pages AnimatedContent shows. songSection adds a
 * full-width title row and then one cell per song to the shared grid, and passes the injected
 * GlobalStore down to each song item.
 */
package world.hachimi.app.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.InitializeStatus
import world.hachimi.app.model.MainViewModel
import world.hachimi.app.ui.component.LoadingPage
import world.hachimi.app.ui.component.ReloadPage
import world.hachimi.app.ui.userspace.UserSpaceSongItem

@Composable
fun HomeScreen(vm: MainViewModel = koinViewModel()) {
    // Keyed on vm, mounted runs when the screen enters composition or the view model changes, and
    // dispose runs when it leaves, so each mounted call is paired with one dispose call.
    DisposableEffect(vm) {
        vm.mounted()
        onDispose { vm.dispose() }
    }
    val global: GlobalStore = koinInject()

    AnimatedContent(vm.initializeStatus, Modifier.fillMaxSize()) { status ->
        when (status) {
            InitializeStatus.INIT -> LoadingPage()
            InitializeStatus.FAILED -> ReloadPage(onReloadClick = { vm.retry() })
            // Adaptive(160.dp) fits as many columns as the width allows, each at least 160dp wide;
            // e.g. a 600dp width minus 48dp of padding leaves 552dp, and (552 + 24) / (160 + 24)
            // gives three columns.
            InitializeStatus.LOADED -> LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // A song may be in both lists, so each section prefixes its keys.
                songSection("最近发布", "recent", vm.recentSongs, global)
                songSection("热门", "hot", vm.hotSongs, global)
            }
        }
    }
}

private fun LazyGridScope.songSection(
    title: String,
    keyPrefix: String,
    songs: List<SongModule.PublicSongDetail>,
    global: GlobalStore
) {
    // maxLineSpan makes the title take a whole row whatever the column count, so the section's
    // songs start on the next row.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
    // Keys must be unique across the whole grid, or the grid throws; with the prefix, song 7 in
    // both lists becomes recent-7 and hot-7.
    items(songs, key = { "$keyPrefix-${it.id}" }) { song ->
        UserSpaceSongItem(song, global)
    }
}
