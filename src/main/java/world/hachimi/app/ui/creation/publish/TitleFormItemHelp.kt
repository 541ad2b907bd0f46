/*
 * Shows fixed help asking for a lasting plain-text title without tags, emoji or traffic-driving
 * wording; the RowScope receiver means it can only be called inside row content.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TitleFormItemHelp() {
    Text("填写一个您认为适合永久流传的纯文字标题。如 钢铁雄基4 这类与原曲标题关联性强的纯文字标题。请不要在标题中添加标签、Emoji等复杂内容。请不要使用标题来引流，后续可能会做专门用于推荐的标题。")
}
