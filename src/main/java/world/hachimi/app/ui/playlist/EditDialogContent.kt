/*
 * Renders the body of a dialog that edits a playlist's name, description and privacy flag. Every
 * control reads from and writes straight back to the edit fields on PlaylistDetailViewModel, so
 * the dialog holds no state of its own. Cancel and save hand off to the view model's cancelEdit
 * and confirmEdit.
 */
package world.hachimi.app.ui.playlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import world.hachimi.app.model.PlaylistDetailViewModel
import world.hachimi.app.util.singleLined

/** 编辑歌单信息 Dialog 的内容 */
internal class EditDialogContent(private val vm: PlaylistDetailViewModel) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("编辑歌单信息", style = MaterialTheme.typography.titleLarge)
            TextField(
                value = vm.editName,
                onValueChange = { s: String ->
                    // 歌单名称去掉换行，保持单行；简介保留原样
                    vm.editName = s.singleLined()
                },
                label = { Text("歌单名称") },
                singleLine = true,
            )
            // With minLines and maxLines both 3, the field stays three lines tall whatever the
            // description's length.
            TextField(
                value = vm.editDescription,
                onValueChange = { s: String ->
                    vm.editDescription = s
                },
                label = { Text("简介") },
                minLines = 3,
                maxLines = 3,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("私有歌单")
                Switch(
                    checked = vm.editPrivate,
                    onCheckedChange = { b: Boolean ->
                        vm.editPrivate = b
                    },
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
            // Modifier.align(Alignment.End) pushes the button row to the right edge of the column
            // instead of the default start.
            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = { vm.cancelEdit() }) { Text("取消") }
                // Save is disabled when the name is blank, for example "   ", or while
                // editOperating is true.
                TextButton(
                    onClick = { vm.confirmEdit() },
                    enabled = vm.editName.isNotBlank() && !vm.editOperating,
                ) { Text("保存") }
            }
        }
    }
}
