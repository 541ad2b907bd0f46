/*
 * Emits one hard-coded Text that inherits the caller's ambient text style.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 添加外部链接文本。 */
@Composable
internal fun PublishAddExternalLinkLabel() {
    Text("添加外部链接")
}
