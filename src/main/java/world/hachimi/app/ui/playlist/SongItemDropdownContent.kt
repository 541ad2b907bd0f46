package world.hachimi.app.ui.playlist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The song row's dropdown menu: one item that removes the song from the playlist. */
@Composable
internal fun ColumnScope.SongItemDropdownContent(
    onRemoveClick: () -> Unit,
    dropdownExpanded: MutableState<Boolean>
) {
    // Only onRemoveClick is checked. The state object stays captured in the remembered
    // lambda, and since writes go through that object, they still land even if the holder
    // changes.
    val onClick = remember(onRemoveClick) {
        {
            // Run the removal, then close the menu.
            onRemoveClick()
            dropdownExpanded.value = false
        }
    }
    DropdownMenuItem(text = { Text("从歌单移除") }, onClick = onClick)
}
