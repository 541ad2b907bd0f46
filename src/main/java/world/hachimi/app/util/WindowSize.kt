package world.hachimi.app.util

import androidx.compose.ui.unit.dp

/**
 * Width breakpoints: below MEDIUM a window is compact.
 */
object WindowSize {
    /**
     * Compared with <, so a width of exactly 600 dp is not compact.
     */
    val MEDIUM = 600.dp
}
