/*
 * Shows one playlist: a loading or reload page while the view model initialises, then a list with
 * an optional info header and one row per song, plus an edit dialog whenever the view model asks
 * for it. The view model is mounted with the playlist id inside a DisposableEffect whose dispose
 * result comes from PlaylistDetailDisposable. initializeStatus chooses the page and showEditDialog
 * shows the dialog. SongItem draws one row and keeps only the open state of its menu; the list
 * builds each row's content through SongItemLazyContent from the songs, the store, the view model
 * and the row index.
 */
package world.hachimi.app.ui.playlist

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.time.Duration
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.InitializeStatus
import world.hachimi.app.model.PlaylistDetailViewModel
import world.hachimi.app.ui.component.LoadingPage
import world.hachimi.app.ui.component.ReloadPage
import world.hachimi.app.util.formatSongDuration

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(playlistId: Long, vm: PlaylistDetailViewModel = koinViewModel()) {
    // Keyed on the id too, so opening another playlist with the same view model loads it.
    DisposableEffect(vm, playlistId) {
        // mounted runs on entry and again whenever vm or playlistId changes, each time after the
        // previous effect's dispose has run.
        vm.mounted(playlistId)
        PlaylistDetailDisposable(vm)
    }
    val global: GlobalStore = koinInject()

    AnimatedContent(vm.initializeStatus, Modifier.fillMaxSize()) { status ->
        when (status) {
            InitializeStatus.INIT -> LoadingPage()
            InitializeStatus.FAILED -> ReloadPage(onReloadClick = { vm.retry() })
            InitializeStatus.LOADED -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header appears only when playlistInfo is non-null; without it the songs
                // start at the top of the list.
                vm.playlistInfo?.let { info -> item { PlaylistInfoHeader(vm, info) } }
                // songs is read once, so the count, the keys and the row content all come from the
                // same list during this pass.
                val songs = vm.songs
                // Rows are keyed by song id; the content type is the default (null) for all.
                items(
                    songs.size,
                    key = ItemKeyFactory({ _, item -> (item as PlaylistModule.SongItem).songId }, songs),
                    contentType = SongItemContentType(songs),
                ) { SongItemLazyContent(songs, global, vm, it) }
            }
        }
    }

    // The dialog is outside AnimatedContent, so it can show over any of the three pages; a
    // dismissal outside it calls cancelEdit.
    if (vm.showEditDialog) {
        BasicAlertDialog(onDismissRequest = { vm.cancelEdit() }, modifier = Modifier.width(400.dp)) {
            // EditDialogContent(vm) is invoked with itself as the receiver and draws the dialog
            // body inside the card.
            Card { with(EditDialogContent(vm)) { invoke() } }
        }
    }
}

/** A song row: number, cover, title and uploader, duration, and a menu to remove the song. */
@Composable
internal fun SongItem(
    index: Int,
    coverUrl: String?,
    songTitle: String,
    songArtist: String,
    songDuration: Duration,
    onPlayClick: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The menu's open state belongs to this row and lasts only while the row is composed; it is
    // passed to the menu content together with onRemove.
    val dropdownExpanded = remember { mutableStateOf(false) }
    // The fixed 64dp height fits the 48dp cover with room around it, and a tap anywhere on the
    // card calls onPlayClick.
    Card(onClick = onPlayClick, modifier = modifier.height(64.dp)) {
        Row(Modifier.fillMaxSize().padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // index is zero-based, so the first row shows 1.
            Text(
                "${index + 1}",
                modifier = Modifier.width(48.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
            AsyncImage(
                model = coverUrl,
                contentDescription = "Cover Image",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(48.dp).clip(MaterialTheme.shapes.small)
            )
            // weight(1f) gives the two texts all the width left after the number, cover, duration
            // and menu, so a long title is cut with an ellipsis instead of pushing the duration
            // off the row.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(songTitle, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(songArtist, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(formatSongDuration(songDuration), style = MaterialTheme.typography.labelSmall)
            // The Box anchors the DropdownMenu to the menu button so the menu opens beside it; the
            // button handles its own tap, so opening the menu does not also play the song.
            Box {
                IconButton(onClick = { dropdownExpanded.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More")
                }
                DropdownMenu(expanded = dropdownExpanded.value, onDismissRequest = { dropdownExpanded.value = false }) {
                    SongItemDropdownContent(onRemove, dropdownExpanded)
                }
            }
        }
    }
}
