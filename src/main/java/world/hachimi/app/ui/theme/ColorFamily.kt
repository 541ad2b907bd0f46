/*
 * Groups four Compose colors: a base color, the color drawn on it, a container color and the color
 * drawn on that container.
 */
package world.hachimi.app.ui.theme

import androidx.compose.ui.graphics.Color

data class ColorFamily(
    val color: Color,
    val onColor: Color,
    val colorContainer: Color,
    val onColorContainer: Color
)
