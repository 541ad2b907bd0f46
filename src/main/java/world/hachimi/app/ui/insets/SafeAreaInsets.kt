/*
 * Gives the top and bottom sizes, in dp, of the union of the system bars and the display cutout,
 * so on each edge the larger of the two wins.
 */
package world.hachimi.app.ui.insets

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

data class SafeAreaInsets(val top: Dp, val bottom: Dp)

/**
 * The system bars and display cutout, which edge-to-edge content must keep clear of.
 */
@Composable
fun currentSafeAreaInsets(): SafeAreaInsets {
    val density = LocalDensity.current
    val insets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
    /**
     * getTop and getBottom return pixels; toDp divides by the density, e.g. 96px at density 3
     * gives 32dp.
     */
    return with(density) { SafeAreaInsets(insets.getTop(density).toDp(), insets.getBottom(density).toDp()) }
}
