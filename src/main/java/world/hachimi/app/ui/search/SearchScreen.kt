/*
 * Shows a search page driven by a view model. SearchScreen starts a search for the given query and
 * type when it enters composition, releases the model when it leaves or the inputs change, and
 * shows a spinner while the model loads. Content lays out one lazy grid: full-width header rows
 * hold a text field and type tabs, and below them come song cards or user tiles, depending on the
 * model's current search type. Both the field and the tabs call the model's search, so the model's
 * query, type, loading flag and result lists drive every recomposition. Clicking a song inserts it
 * into the global player's queue, and clicking a user pushes a route to that user's public space.
 */
package world.hachimi.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.koin.compose.currentKoinScope
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.SearchViewModel
import world.hachimi.app.ui.search.components.SearchUserItem
import world.hachimi.app.ui.search.components.SearchSongCoverImage
import kotlin.time.Duration.Companion.seconds

@Composable
fun SearchScreen(
    query: String,
    searchType: SearchViewModel.SearchType,
    vm: SearchViewModel = koinViewModel()
) {
    // GlobalStore is looked up once per Koin scope. Keying remember on the scope avoids a new
    // lookup on each recomposition, while a different scope gets a fresh one.
    val store = currentKoinScope().let { s -> remember(s) { s.get<GlobalStore>() } }
    // The effect is keyed on vm, query and searchType. Any change runs onDispose, which calls
    // dispose, before mounted runs with the new values, so the two calls come in pairs.
    DisposableEffect(vm, query, searchType) {
        vm.mounted(query, searchType)
        onDispose { vm.dispose() }
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // While loading, the spinner replaces the whole grid, including the search bar and tabs.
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
    // Adaptive cells fit as many columns as the minimum size allows. With 700dp of width, the 24dp
    // padding on each side leaves 652dp. Songs then get (652+24)/(320+24) = 1 column, and users
    // get (652+24)/(152+24) = 3 columns.
    LazyVerticalGrid(
        columns =
            if (model.searchType == SearchViewModel.SearchType.SONG) GridCells.Adaptive(320.dp)
            else GridCells.Adaptive(152.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // maxLineSpan makes each header row cover every column, whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            SearchBar(model)
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            SearchTabs(model)
        }

        // This list only decides whether the empty message appears. The items blocks below read
        // the lists directly.
        val data = if (model.searchType == SearchViewModel.SearchType.SONG) model.songData else model.userData
        if (data.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                EmptyResult()
            }
        }

        // Lazy grids reject duplicate keys, so song ids and user uids must each be unique within
        // their list.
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
                SearchUserItem(
                    username = user.username,
                    profilePicture = user.avatarUrl,
                    onClick = UserSpaceClick(store, user),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
private fun SearchBar(model: SearchViewModel) {
    // The text resets whenever model.query changes, so a search started elsewhere replaces unsent
    // edits. Typing alone never calls the model.
    var text by remember(model.query) { mutableStateOf(model.query) }
    // Blank input is ignored and surrounding spaces are trimmed, so "  foo " searches "foo". The
    // icon button and the keyboard's search action share this lambda.
    val search = { if (text.isNotBlank()) model.search(query = text.trim()) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = search, enabled = text.isNotBlank()) { Icon(Icons.Filled.Search, "Search") }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { search() })
    )
}

@Composable
private fun SearchTabs(model: SearchViewModel) {
    // The selected tab index is the enum ordinal, and the tabs are emitted in entries order, so
    // the index and the tab positions line up. SONG gets the song label and every other type gets
    // the user label.
    PrimaryTabRow(selectedTabIndex = model.searchType.ordinal) {
        SearchViewModel.SearchType.entries.forEach { type ->
            Tab(
                selected = model.searchType == type,
                onClick = { if (model.searchType != type) model.search(type = type) },
                text = { Text(if (type == SearchViewModel.SearchType.SONG) "歌曲" else "用户") }
            )
        }
    }
}

@Composable
private fun EmptyResult() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text("什么也没有找到")
    }
}

@Composable
private fun SongCard(song: SongModule.SearchSongItem, store: GlobalStore) {
    // The click builds a queue item from the search result, converting durationSeconds into a
    // Duration, and passes null as the last field.
    Card(
        onClick = {
            store.player.insertToQueue(
                GlobalStore.MusicQueueItem(
                    song.id, song.displayId, song.title, song.artist,
                    song.durationSeconds.seconds, song.coverArtUrl, null
                ),
                true,
                false
            )
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // propagateMinConstraints makes the cover image fill the 96dp box.
            Box(Modifier.size(96.dp), propagateMinConstraints = true) { song.SearchSongCoverImage() }
            // weight(1f) gives the text column the width left after the cover, so long lines end
            // in an ellipsis instead of pushing the row wider.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(song.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(song.subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(song.artist, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Tags are shown as "#a #b". An empty tag list gives an empty line.
                Text(
                    song.tags.joinToString(" ") { "#$it" },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
