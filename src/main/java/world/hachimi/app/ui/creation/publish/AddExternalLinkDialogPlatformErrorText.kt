/*
 * Builds a composable that shows the platform error message in the theme's error color, or nothing
 * while the state holds null.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

fun addExternalLinkDialogPlatformErrorText(error: MutableState<String?>): @Composable (() -> Unit) = {
    val errorValue = error.value
    if (errorValue != null) {
        Text(
            text = errorValue,
                color = MaterialTheme.colorScheme.error
                )
    }
}
