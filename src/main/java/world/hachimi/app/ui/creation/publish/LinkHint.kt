package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LinkHint() {
    Text("建议填写，请使用 https:// 格式的链接")
}
