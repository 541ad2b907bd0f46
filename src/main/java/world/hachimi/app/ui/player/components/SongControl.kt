/*
 * Draws the five playback buttons in a row and reports each press through its callback, keeping no
 * state of its own. Shuffle and repeat are toggles whose checked state comes from the caller, so
 * they show only what the caller passes back. The icons follow the inputs: pause or play from
 * isPlaying, repeat-one or repeat from repeatMode.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shuffle, previous, play/pause, next and repeat. While buffering, the play button is ringed by
 * the download progress.
 */
@Composable
fun SongControl(
    modifier: Modifier,
    isPlaying: Boolean,
    isBuffering: Boolean,
    shuffleMode: Boolean,
    onShuffleModeChange: (Boolean) -> Unit,
    repeatMode: Boolean,
    onRepeatModeChange: (Boolean) -> Unit,
    updateDownloadProgress: () -> Float,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // IconToggleButton passes the opposite of checked to onCheckedChange, so a tap while
        // shuffleMode is false calls onShuffleModeChange(true).
        IconToggleButton(checked = shuffleMode, onCheckedChange = onShuffleModeChange) {
            Icon(Icons.Default.Shuffle, "Shuffle")
        }
        IconButton(onClick = onPrevious, content = ComposableSingletonsSongControlKt.previousButtonContent)
        // The Box centres the 48dp ring behind the filled button, so the ring surrounds it; the
        // button stays clickable while buffering.
        Box(contentAlignment = Alignment.Center) {
            if (isBuffering) {
                // progress is a lambda, so the indicator reads the download fraction when it draws
                // and can move without this row recomposing; it clamps values to 0..1.
                CircularProgressIndicator(progress = updateDownloadProgress, modifier = Modifier.size(48.dp))
            }
            FilledIconButton(onClick = onPlayPause) {
                if (isPlaying) Icon(Icons.Default.Pause, "Pause") else Icon(Icons.Default.PlayArrow, "Play")
            }
        }
        IconButton(onClick = onNext, content = ComposableSingletonsSongControlKt.nextButtonContent)
        IconToggleButton(checked = repeatMode, onCheckedChange = onRepeatModeChange) {
            Icon(if (repeatMode) Icons.Default.RepeatOne else Icons.Default.Repeat, "Repeat")
        }
    }
}
