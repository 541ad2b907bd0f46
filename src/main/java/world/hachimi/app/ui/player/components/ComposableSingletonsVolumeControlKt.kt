/*
 * Supplies custom track and thumb lambdas for a Material 3 slider. The track reads the current
 * value from the SliderState it is given, while the thumb lambda draws nothing, so only the bar
 * shows. These slider types are experimental, which is why the object opts in.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Cached composable lambdas used in VolumeControl.kt.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsVolumeControlKt {
    // Slider track: a thin rounded bar with the filled part drawn on top
    internal val sliderTrack: @Composable (SliderState) -> Unit = { sliderState ->
        Box(
            Modifier.fillMaxWidth()
                .height(6.dp)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), CircleShape)
        ) {
            // The slider value is used directly as the width fraction, so the slider must keep a
            // 0..1 range. For example, a value of 0.4 fills 40% of the 6 dp bar.
            Box(
                Modifier.fillMaxWidth(sliderState.value)
                    .height(6.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape)
            )
        }
    }

    // Empty slider thumb
    internal val sliderThumb: @Composable (SliderState) -> Unit = {}
}
