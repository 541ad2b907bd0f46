/*
 * Emits one hard-coded Text that inherits the caller's ambient text style.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 简介标签文本。 */
@Composable
internal fun PublishIntroLabel() {
    Text("简介")
}
