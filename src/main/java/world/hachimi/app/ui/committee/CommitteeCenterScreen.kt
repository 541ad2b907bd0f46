/*
 * Fills all available space with one centered headline-sized text, so this screen shows only a
 * fixed placeholder notice.
 */
package world.hachimi.app.ui.committee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun CommitteeCenterScreen() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The text is hard-coded and styled with the theme's headlineLarge.
        Text("委员会中心正在开发中，敬请期待", style = MaterialTheme.typography.headlineLarge)
    }
}
