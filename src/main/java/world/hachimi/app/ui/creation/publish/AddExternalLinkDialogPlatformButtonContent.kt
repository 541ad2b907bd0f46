/*
 * Builds the content of a dropdown-style button: the chosen platform's label, or a placeholder,
 * followed by a down-arrow icon.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

fun addExternalLinkDialogPlatformButtonContent(platform: MutableState<String?>): @Composable (RowScope.() -> Unit) = {
    val platformValue = platform.value?.let { translatePlatformLabel(it) } ?: "\u9009\u62e9\u5e73\u53f0"
    Text(platformValue)
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "ArrowDropDown"
                )
}
