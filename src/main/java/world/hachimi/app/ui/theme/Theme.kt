/*
 * Chooses Material 3's default dark or light colour scheme from a boolean. AppTheme applies it to
 * app content, and PreviewTheme reuses it for previews.
 */
package world.hachimi.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Typography and shapes are left at MaterialTheme's defaults. darkTheme follows the system unless
 * a value is passed.
 */
@Composable
fun AppTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

/**
 * The app theme for previews; background puts the content on the theme's surface.
 */
@Composable
fun PreviewTheme(
    darkMode: Boolean = isSystemInDarkTheme(),
    background: Boolean = false,
    content: @Composable () -> Unit,
) {
    AppTheme(darkMode) {
        // Surface paints the scheme's surface colour and sets a matching content colour for the
        // preview.
        if (background) Surface(content = content) else content()
    }
}
