/*
 * Holds a reusable composable lambda that draws a fixed text label inside a row, for use as button
 * content.
 */
package world.hachimi.app.ui.creation.artwork

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
    val publishButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u53d1\u5e03\u4f5c\u54c1")
    }

}
