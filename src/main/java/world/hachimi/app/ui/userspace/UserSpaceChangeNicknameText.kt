/*
 * Shows the fixed Chinese text "Change nickname"; it has no receiver, so it can be used in any
 * composable.
 */
package world.hachimi.app.ui.userspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun UserSpaceChangeNicknameText() {
    Text("更改昵称")
}
