/*
 * Shows one fixed notice, centred in the space it is given, telling the user to log in first. It
 * holds no state and takes no callbacks, so any move to a login flow must come from the caller.
 */
package world.hachimi.app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import world.hachimi.app.ui.theme.PreviewTheme

@Composable
fun NeedLoginScreen(modifier: Modifier = Modifier.fillMaxSize()) {

    // If a caller passes a modifier that does not fill the space, the box shrinks to the text and
    // the centring has no visible effect.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("登录后才可以使用哦")
        }
    }
}

@Preview
@Composable
private fun Preview() {
    // The background is turned on so the text shows against a surface in the preview.
    PreviewTheme(background = true) {
        NeedLoginScreen()
    }
}
