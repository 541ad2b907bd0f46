/*
 * Renders one row with the item total, a page-size menu, and previous and next buttons around the
 * current page. The only state kept here is whether the menu is open. The page and the page size
 * come from the caller, and every change goes back through the two callbacks.
 */
package world.hachimi.app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Page controls for a list of total items; page counts from 0.
 */
@Composable
fun Pagination(
    modifier: Modifier = Modifier,
    total: Int,
    page: Int,
    pageSize: Int,
    pageSizeOptions: List<Int>,
    onPageSizeChanged: (Int) -> Unit,
    onPageChanged: (Int) -> Unit,
) {
    // This is a ceiling division: 45 items at 20 per page give (45 + 19) / 20 = 3 pages. Zero
    // items still yield 1, so the label never reads "1 / 0".
    val pageCount = ((total + pageSize - 1) / pageSize).coerceAtLeast(1)
    var showSizes by remember { mutableStateOf(false) }
    Row(modifier, Arrangement.spacedBy(8.dp, Alignment.End), Alignment.CenterVertically) {
        Text("共 $total 条", style = MaterialTheme.typography.bodySmall)
        Box {
            TextButton(onClick = { showSizes = true }) { Text("$pageSize 条/页") }
            // Picking a size closes the menu before reporting it and leaves page unchanged; any
            // reset is up to onPageSizeChanged.
            DropdownMenu(showSizes, onDismissRequest = { showSizes = false }) {
                pageSizeOptions.forEach { size ->
                    DropdownMenuItem(text = { Text("$size 条/页") }, onClick = {
                        showSizes = false
                        onPageSizeChanged(size)
                    })
                }
            }
        }
        IconButton(onClick = { onPageChanged(page - 1) }, enabled = page > 0) {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Previous page")
        }
        // Pages are counted from 0 in the code and shown from 1, so page 0 of 3 reads "1 / 3".
        Text("${page + 1} / $pageCount", style = MaterialTheme.typography.bodyMedium)
        // On the last page, for example page 2 of 3, the check 2 + 1 < 3 fails and the button is
        // disabled.
        IconButton(onClick = { onPageChanged(page + 1) }, enabled = page + 1 < pageCount) {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Next page")
        }
    }
}
