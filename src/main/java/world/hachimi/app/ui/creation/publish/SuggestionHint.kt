/*
 * Shows fixed example roles such as arranging, lyrics, mixing and guitar.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SuggestionHint() {
    Text("如：编曲、作词、混音、吉他等")
}
