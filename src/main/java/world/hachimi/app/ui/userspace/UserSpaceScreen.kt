package world.hachimi.app.ui.userspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.api.module.SongModule.PublicSongDetail
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.UserSpaceViewModel

@Composable
fun UserSpaceScreen(uid: Long?, vm: UserSpaceViewModel = koinViewModel()) {
    // Keyed on vm, so mounted(uid) runs once per view model instance; a change in uid alone does
    // not re-run it while the same vm stays in place.
    DisposableEffect(vm) {
        vm.mounted(uid)
        // dispose() runs when the screen leaves composition or vm changes, pairing each mounted
        // call with one cleanup.
        onDispose {
            vm.dispose()
        }
    }

    val global: GlobalStore = koinInject()

    // maxWidth is the width offered to this box, not the window, so the 400.dp threshold follows
    // the space this screen gets.
    BoxWithConstraints {
        // Narrow screens get smaller cells
        val adaptiveColumns = if (maxWidth < 400.dp) {
            GridCells.Adaptive(minSize = 120.dp)
        } else {
            GridCells.Adaptive(minSize = 160.dp)
        }
        LazyVerticalGrid(
            columns = adaptiveColumns,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The header spans the full row (maxLineSpan), so it stays one wide block whatever the
            // column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                UserSpaceHeader(model = vm, global = global)
            }
            // Songs are keyed by id; duplicate ids in vm.songs would make LazyVerticalGrid throw,
            // and stable keys keep item state when the list reorders.
            items(vm.songs, key = { it.id }) { song ->
                SongItem(song = song, global = global)
            }
        }
    }

    // Both dialogs share cancelEdit for dismiss, including an outside tap or back press.
    if (vm.showEditBio) {
        AlertDialog(
            onDismissRequest = { vm.cancelEdit() },
            confirmButton = {
                TextButton(
                    onClick = { vm.confirmEditBio() },
                    enabled = !vm.operating && vm.editBioValue.isNotBlank(),
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.cancelEdit() }) {
                    Text("取消")
                }
            },
            title = { Text("修改简介") },
            text = {
                TextField(
                    value = vm.editBioValue,
                    onValueChange = { vm.editBioValue = it },
                )
            },
        )
    }

    if (vm.showEditUsername) {
        AlertDialog(
            onDismissRequest = { vm.cancelEdit() },
            confirmButton = {
                TextButton(
                    onClick = { vm.confirmEditUsername() },
                    enabled = !vm.operating && vm.editUsernameValue.isNotBlank(),
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.cancelEdit() }) {
                    Text("取消")
                }
            },
            title = { Text("修改昵称") },
            text = {
                TextField(
                    value = vm.editUsernameValue,
                    onValueChange = { vm.editUsernameValue = it },
                )
            },
        )
    }
}

@Composable
private fun UserSpaceHeader(model: UserSpaceViewModel, global: GlobalStore) {
    TODO()
}

@Composable
private fun SongItem(song: PublicSongDetail, global: GlobalStore) {
    TODO()
}
