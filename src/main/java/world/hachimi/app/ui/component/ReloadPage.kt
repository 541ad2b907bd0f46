/*
 * Shows a centred error heading with a retry button that passes clicks straight to the caller's
 * onReloadClick. The default modifier fills all the space it is given, so a caller's own modifier
 * decides how large the area is for centring.
 */
package world.hachimi.app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import world.hachimi.app.ui.theme.PreviewTheme

/**
 * The page keeps no state of its own, so the caller must retry the work, clear the error and swap
 * this page back out.
 */
@Composable
fun ReloadPage(
    onReloadClick: () -> Unit,
    message: String? = null,
    modifier: Modifier = Modifier.fillMaxSize()
) {

    // The box centres the whole column, and the column stacks its children from the top, so the
    // heading and button sit together as one block in the middle.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("出错了")
            Spacer(Modifier.height(12.dp))
            // Each click calls onReloadClick again, and nothing here disables the button while a
            // reload runs.
            Button(onClick = onReloadClick) {
                Text("重试")
            }
        }
    }
}

@Preview
@Composable
private fun Preview() {
    PreviewTheme(background = true) {
        // An empty lambda makes the button draw without doing anything in the preview.
        ReloadPage(onReloadClick = {})
    }
}
