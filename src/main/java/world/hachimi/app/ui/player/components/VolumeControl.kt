/*
 * Shows a volume slider kept in step with a volume value held outside it. The slider's own
 * SliderState holds the thumb position: a user drag writes it and reports through onVolumeChange,
 * and a new volume argument writes it back. The icon follows the argument, not the slider, so it
 * switches to the muted speaker only once the caller passes 0.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A speaker icon and a thin slider for the volume, 0..1.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VolumeControl(volume: Float, onVolumeChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // remember keeps the first volume as the initial state; later values reach the state only
    // through the effect below.
    val state = remember { SliderState(volume) }
    // Follows a volume set elsewhere, e.g. the saved one restored at start.
    LaunchedEffect(volume) { state.value = volume }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(if (volume == 0f) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, "Volume")
        Slider(
            state = state,
            onValueChange = {
                state.value = it
                onVolumeChange(it)
            },
            modifier = Modifier.width(120.dp),
            thumb = ComposableSingletonsVolumeControlKt.sliderThumb,
            track = ComposableSingletonsVolumeControlKt.sliderTrack,
        )
    }
}
