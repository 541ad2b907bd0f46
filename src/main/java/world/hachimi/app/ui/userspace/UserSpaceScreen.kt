/*
 * Renders a user's space as one lazy grid: a full-width profile header first, then one cell per
 * song, with bio and username edit dialogs on top. All shared state lives in UserSpaceViewModel.
 * The screen mounts it with the uid on entering composition and disposes it on leaving. It reads
 * the profile, songs and edit flags from it and forwards every button action to its methods. The
 * header keeps only its menu and logout-confirmation flags in local remembered state.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.api.module.SongModule.PublicSongDetail
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.UserSpaceViewModel

@Composable
fun UserSpaceScreen(uid: Long?, vm: UserSpaceViewModel = koinViewModel()) {
    // The effect is keyed only on vm, so it restarts only when the view model instance changes.
    // dispose runs before any restart and when the screen leaves composition.
    DisposableEffect(vm) {
        vm.mounted(uid)
        onDispose {
            vm.dispose()
        }
    }

    // Injected once here and passed down to the header and to every song cell.
    val global: GlobalStore = koinInject()

    // maxWidth from BoxWithConstraints picks the cell size. At 360dp wide, 24dp padding on each
    // side leaves 312dp, and with 24dp spacing that gives (312+24)/(120+24) ≈ 2.3, so 2 columns.
    // At 800dp, (752+24)/(160+24) ≈ 4.2 gives 4 columns.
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
            // maxLineSpan makes the header fill the whole row whatever column count the adaptive
            // grid chooses.
            item(span = { GridItemSpan(maxLineSpan) }) {
                UserSpaceHeader(model = vm, global = global)
            }
            // Keys keep each cell's state tied to its song across list updates. Song ids must be
            // unique, because the lazy grid rejects duplicate keys.
            items(vm.songs, key = { it.id }) { song ->
                SongItem(song = song, global = global)
            }
        }
    }

    // Dismissing the dialog and pressing cancel both go through cancelEdit. Confirm stays disabled
    // while an operation runs or the text is blank, so repeat taps and whitespace-only bios cannot
    // be submitted.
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

    // Same pattern as the bio dialog: it is driven by showEditUsername and editUsernameValue, and
    // confirm is guarded the same way.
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
    // Until the profile has loaded, the header renders nothing and the grid shows only song cells.
    val profile = model.profile ?: return
    // These flags are local UI state. They survive recomposition but reset when the header leaves
    // composition.
    var showMenu by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only one's own avatar opens the picker; it stays disabled while an upload runs.
            Card(
                onClick = { model.changeAvatar() },
                modifier = Modifier.size(120.dp),
                enabled = model.myself && !model.avatarUploading,
            ) {
                UserSpaceAvatar(profile, model)
            }
            Column(Modifier.weight(1f).padding(start = 24.dp)) {
                Text(profile.username, style = MaterialTheme.typography.headlineSmall)
                Text("UID: ${profile.uid}", style = MaterialTheme.typography.bodySmall)
                // Editing and logout controls appear only on one's own profile.
                if (model.myself) Row {
                    Box {
                        TextButton(onClick = { showMenu = true }) { UserSpaceChangeLabel() }
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            DropdownMenuItem(
                                text = { UserSpaceChangeNicknameText() },
                                onClick = { showMenu = false; model.editUsername() },
                            )
                            DropdownMenuItem(
                                text = { UserSpaceChangeBioText() },
                                onClick = { showMenu = false; model.editBio() },
                            )
                        }
                    }
                    TextButton(onClick = { showLogout = true }) { UserSpaceLogoutLabel() }
                }
            }
        }
        Card(Modifier.fillMaxWidth()) { UserSpaceBio(profile) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("作品", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Disabled for an empty song list, so playAll is only called when there is something
            // to play.
            Button(onClick = { model.playAll() }, enabled = model.songs.isNotEmpty()) {
                UserSpacePlayAllButtonContent()
            }
        }
    }

    // Confirming hides the dialog first and then calls logout; dismissing only hides it.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = {
                TextButton(onClick = { showLogout = false; model.logout() }) { UserSpaceLogoutLabel() }
            },
            dismissButton = { TextButton(onClick = { showLogout = false }) { UserSpaceCancelLabel() } },
            title = { Text("确定退出登录吗？") },
        )
    }
}

@Composable
private fun SongItem(song: PublicSongDetail, global: GlobalStore) {
    // Delegates directly, passing the song and the shared store through unchanged.
    UserSpaceSongItem(song, global)
}
