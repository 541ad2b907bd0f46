/*
 * Emits one fixed hint sentence in the caller's ambient text style.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 站内二作只需填写 ID 的提示说明。 */
@Composable
internal fun PublishIdHint() {
    Text("如果二作是站内作品，填写 ID 即可，则无需再填写标题与链接")
}
