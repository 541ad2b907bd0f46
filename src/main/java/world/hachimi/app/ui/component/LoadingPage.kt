/*
 * Shows a spinner centered in its area, plus a preview that renders it in the preview theme's dark
 * mode.
 */
package world.hachimi.app.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.ui.tooling.preview.Preview
import world.hachimi.app.ui.theme.PreviewTheme

@Composable
fun LoadingPage(
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // No progress value is given, so it spins indefinitely.
        CircularProgressIndicator()
    }
}

@Composable
@Preview
private fun Preview() {
    PreviewTheme(darkMode = true) {
        LoadingPage()
    }
}
