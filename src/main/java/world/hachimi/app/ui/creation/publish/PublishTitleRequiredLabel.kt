/*
 * Emits a fixed label whose literal trailing asterisk marks a required field.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 标题必填标签文本。 */
@Composable
internal fun PublishTitleRequiredLabel() {
    Text("标题*")
}
