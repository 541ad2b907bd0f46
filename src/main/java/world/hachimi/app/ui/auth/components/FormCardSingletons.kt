/*
 * Defines two fixed text slots and a preview that renders FormCard with them.
 */
package world.hachimi.app.ui.auth.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Top-level vals are created once, so every recomposition of the preview passes the same lambda
 * instances.
 */
private val becomeGod: @Composable () -> Unit = { Text("成为神人") }
private val codeSentNotice: @Composable () -> Unit = { Text("验证码已发送到您的邮箱") }

@Preview
@Composable
private fun FormCardPreview() {
    // Third parameter is left at its default value
    FormCard(becomeGod, codeSentNotice) {}
}
