/*
 * Shows the profile screen for a user who may be absent. With null it shows the shared sign-in
 * prompt and a button that pushes Route.Auth. Otherwise it shows a round avatar, the name, the uid
 * and two actions. Every action goes through the injected GlobalStore, either by pushing a route
 * on its nav or by calling logout. The user comes in as a parameter rather than being read from
 * the store, so what is shown changes only when the caller passes a new value.
 */
package world.hachimi.app.ui.root

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.koin.compose.koinInject
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route
import world.hachimi.app.ui.component.NeedLoginScreen

/**
 * The signed-in user's avatar and name, with ways to their space and to sign out.
 */
@Composable
fun ProfileScreen(user: GlobalStore.UserInfo?, global: GlobalStore = koinInject()) {
    // The children are centred on both axes and spaced 16 dp apart, so they sit as one group in
    // the middle of the screen.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally,
    ) {
        // Null is the only signed-out test here; no other field of the user is checked.
        if (user == null) {
            NeedLoginScreen(Modifier)
            // The login button sits below the prompt and pushes the auth route onto the nav stack.
            Button(onClick = { global.nav.push(Route.Auth) }) { Text("登录") }
        } else {
            // The 96 dp circle is tinted with the current content colour at 12% alpha, and the
            // tint shows wherever the avatar image draws nothing.
            Surface(Modifier.size(96.dp), CircleShape, LocalContentColor.current.copy(0.12f)) {
                // Crop fills the circle without stretching avatars that are not square, and the
                // clip keeps the image's corners round.
                AsyncImage(user.avatarUrl, "Avatar", Modifier.clip(CircleShape), contentScale = ContentScale.Crop)
            }
            Text(user.name, style = MaterialTheme.typography.headlineSmall)
            Text("UID: ${user.uid}", style = MaterialTheme.typography.bodySmall)
            Button(onClick = { global.nav.push(Route.Root.PublicUserSpace(null)) }) { Text("我的空间") }
            // Signing out only calls global.logout(). This screen switches to the prompt once the
            // caller passes a null user.
            OutlinedButton(onClick = { global.logout() }) { Text("退出登录") }
        }
    }
}
