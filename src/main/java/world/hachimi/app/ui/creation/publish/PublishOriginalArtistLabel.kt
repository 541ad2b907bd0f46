/*
 * Emits one fixed Text with no modifier, using the ambient style.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 二作艺术家标签文本。 */
@Composable
internal fun PublishOriginalArtistLabel() {
    Text("二作艺术家")
}
