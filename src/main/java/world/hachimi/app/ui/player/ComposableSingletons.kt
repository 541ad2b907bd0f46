/*
 * Holds fixed pieces of the player UI as composable lambda values on two objects, one per screen
 * file. Each piece is built once as a property, and the same instance can be passed to any slot
 * that takes a lambda of that shape. None of them reads outside state, so what a piece shows can
 * only be changed by editing it here. A piece that needs live data cannot be placed in these
 * objects.
 */
package world.hachimi.app.ui.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable lambdas of FooterPlayer.kt that capture nothing
internal object ComposableSingletonsFooterPlayerKt {
    /**
     * The RowScope receiver means this can only be passed where a row-scoped content lambda is
     * expected, not to a plain or column slot.
     */
    internal val closeIconButton: @Composable (RowScope.() -> Unit) =
        @Composable {
            IconButton(
                onClick = {}
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    internal val doneIconButton: @Composable (RowScope.() -> Unit) =
        @Composable {
            IconButton(
                onClick = {}
            ) {
                Icon(Icons.Default.Done, contentDescription = null)
            }
        }
    /**
     * The label text is the same as in createPlaylistTextButton, so edit both together to keep
     * them matching.
     */
    internal val createPlaylistText: @Composable (() -> Unit) =
        @Composable { Text("新建歌单") }
    /**
     * Because value is a constant and onValueChange ignores its argument, the field keeps showing
     * the same text whatever is typed.
     */
    internal val emptyOutlinedTextField: @Composable (() -> Unit) =
        @Composable {
            OutlinedTextField(
                value = "",
                onValueChange = {},
            )
        }
    internal val basicAlertDialogText: @Composable (() -> Unit) =
        @Composable { Text("BasicAlertDialog") }
    /**
     * The ColumnScope receiver ties this button to column-scoped slots, unlike the row-scoped
     * buttons around it.
     */
    internal val createPlaylistTextButton: @Composable (ColumnScope.() -> Unit) =
        @Composable {
            TextButton(
                onClick = {}
            ) { Text("新建歌单") }
        }
    internal val cancelText: @Composable (RowScope.() -> Unit) =
        @Composable { Text("取消") }
    internal val confirmTextButton: @Composable (RowScope.() -> Unit) =
        @Composable {
            TextButton(
                onClick = {}
            ) { Text("确认") }
        }
    internal val addIconButton: @Composable (() -> Unit) =
        @Composable {
            IconButton(
                onClick = {}
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    internal val basicAlertDialogMenuItem: @Composable (() -> Unit) =
        @Composable {
            DropdownMenuItem(
                text = { Text("BasicAlertDialog") },
                onClick = {}
            )
        }
    internal val menuIconButton: @Composable (() -> Unit) =
        @Composable {
            IconButton(
                onClick = {}
            ) {
                Icon(Icons.Default.Menu, contentDescription = null)
            }
        }
    internal val favoriteIcon: @Composable (() -> Unit) =
        @Composable { Icon(Icons.Default.Favorite, contentDescription = null) }
}

// Composable lambdas of PlayerScreen.kt that capture nothing
internal object ComposableSingletonsPlayerScreenKt {
    /**
     * This has the same content as expandedShrinkButtonContent but is a separate instance. A slot
     * comparing lambdas by identity sees the two as different, so edit both to keep the compact
     * and expanded layouts alike.
     */
    internal val compactShrinkButtonContent: @Composable (() -> Unit) =
        @Composable {
            Icon(
                Icons.Default.CloseFullscreen,
                contentDescription = "Shrink"
            )
        }
    internal val expandedShrinkButtonContent: @Composable (() -> Unit) =
        @Composable {
            Icon(
                Icons.Default.CloseFullscreen,
                contentDescription = "Shrink"
            )
        }
    /**
     * A null title becomes an empty string, so the line still takes up its place. fillMaxWidth
     * first takes the full parent width, then wrapContentWidth measures the text at its own width
     * and centres it horizontally within that span.
     */
    internal val songTitleContent: @Composable (AnimatedContentScope.(String?) -> Unit) =
        @Composable { text ->
            Text(
                text = text ?: "",
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth()
            )
        }
}
