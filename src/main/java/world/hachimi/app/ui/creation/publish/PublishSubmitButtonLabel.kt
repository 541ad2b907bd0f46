/*
 * Its RowScope receiver means it can only be called from row content, such as a Button's content
 * lambda.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 提交按钮标签。 */
@Composable
internal fun RowScope.PublishSubmitButtonLabel() {
    Text("提交作品")
}
