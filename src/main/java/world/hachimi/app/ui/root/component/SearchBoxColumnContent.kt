/*
 * Builds a search bar row inside a column, with the caller's text field to the left of a search
 * icon button. The instance holds the current text, the focus manager and the search callback, and
 * calling it within a ColumnScope emits the row. Pressing the button clears focus and then runs
 * the search.
 */
package world.hachimi.app.ui.root.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

internal class SearchBoxColumnContent(
    private val searchText: String,
    private val focusManager: FocusManager,
    private val onSearch: () -> Unit,
    private val innerTextField: @Composable () -> Unit,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .weight(1F)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                innerTextField()
            }
            Spacer(Modifier.width(8.dp))
            IconButton(
                modifier = Modifier.align(Alignment.CenterVertically),
                onClick = remember(focusManager, onSearch) {
                    {
                        focusManager.clearFocus()
                        onSearch()
                    }
                },
                enabled = !searchText.isBlank(),
            ) {
                Icon(Icons.Filled.Search, "Search")
            }
        }
    }
}
