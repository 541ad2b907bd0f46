/*
 * Emits one fixed Text with no modifier, using the ambient style.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 链接标签文本。 */
@Composable
internal fun PublishLinkLabel() {
    Text("链接")
}
