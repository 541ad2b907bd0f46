package world.hachimi.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.currentKoinScope
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.SearchViewModel

@Composable
fun SearchScreen(
    query: String,
    searchType: SearchViewModel.SearchType,
    vm: SearchViewModel = koinViewModel()
) {
    // The store is looked up once per Koin scope, so recomposition does not repeat the lookup.
    val store = currentKoinScope().let { s -> remember(s) { s.get<GlobalStore>() } }
    // Keyed on vm, query and searchType, so a new query or type disposes the previous session and
    // mounts a fresh one.
    DisposableEffect(vm, query, searchType) {
        vm.mounted(query, searchType)
        onDispose { vm.dispose() }
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (vm.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Content(vm, store)
        }
    }
}

@Composable
private fun Content(
    model: SearchViewModel,
    store: GlobalStore
) {
    // Song cards need wider cells than user cards, so each type gets its own minimum column width.
    LazyVerticalGrid(
        columns =
            if (model.searchType == SearchViewModel.SearchType.SONG) GridCells.Adaptive(320.dp)
            else GridCells.Adaptive(152.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Header rows take the full line span so they are never laid out as grid cells beside
        // results.
        item(span = { GridItemSpan(maxLineSpan) }) {
            SearchBar(model)
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            SearchTabs(model)
        }

        // Only the active type's list decides the empty state. A stale list for the other type
        // does not hide the empty message.
        val data = if (model.searchType == SearchViewModel.SearchType.SONG) model.songData else model.userData
        if (data.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                EmptyResult()
            }
        }

        if (model.searchType == SearchViewModel.SearchType.SONG) {
            items(
                items = model.songData,
                key = { it.id },
                contentType = { "song" }
            ) { song ->
                SongCard(song = song, store = store)
            }
        }
        if (model.searchType == SearchViewModel.SearchType.USER) {
            items(
                items = model.userData,
                key = { it.uid },
                contentType = { "user" }
            ) { user ->
                UserCard(user = user, onClick = UserSpaceClick(store, user))
            }
        }
    }
}
