/*
 * Draws a seek bar between elapsed-time and total-time labels and lets the user press or drag on
 * it to pick a new position. Playback progress arrives as milliseconds, becomes an animated
 * fraction and sets the width of the inner fill. While a drag is active, the fill follows the
 * pointer's fraction instead. On release, the chosen fraction (0 to 1) goes to onProgressChange,
 * and the fill keeps the dragged value for another 200 ms before it switches back to playback
 * progress.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitDragOrCancellation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import world.hachimi.app.util.formatSongDuration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun SongProgress(
    durationMillis: Long,
    currentMillis: Long,
    onProgressChange: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Chooses which fraction sets the fill width: dragProgress while true, animatedProgress
    // otherwise.
    var isDragging by remember { mutableStateOf(false) }
    // If durationMillis is 0 the ratio is NaN (taken as 0) or infinite; coerceIn keeps infinities
    // at 0 or 1, and the 100 ms linear tween smooths the periodic position updates.
    val animatedProgress by animateFloatAsState(
        targetValue = (currentMillis / durationMillis.toDouble()).toFloat()
            .let { if (it.isNaN()) 0f else it }.coerceIn(0f, 1f),
        animationSpec = tween(100, easing = LinearEasing)
    )
    var dragProgress by remember { mutableStateOf(0f) }
    // Pointer x in pixels from the bar's left edge, summed across moves and never clamped. After
    // dragging to 250 on a 200 px bar, the pointer must come back past 200 before the fill moves
    // again.
    var lastOffsetX by remember { mutableStateOf(0f) }
    val coroutineScope = rememberCoroutineScope()
    // Tracks a press-and-drag on the bar and reports the final position on release
    val seekBarDragHandler = remember(onProgressChange, coroutineScope) {
        PointerInputEventHandler {
            awaitEachGesture {
                val down = awaitFirstDown()
                lastOffsetX = down.position.x
                // On a 300 px bar, a press at x = 75 gives 0.25, so a tap without movement still
                // seeks to the tapped point.
                dragProgress = (lastOffsetX / size.width).coerceIn(0f, 1f)
                isDragging = true
                // Returns null if the gesture is cancelled, for example when another handler
                // consumed the events, which also ends the loop.
                var drag = awaitDragOrCancellation(down.id)
                while (drag != null && drag.pressed) {
                    lastOffsetX += drag.positionChange().x
                    // Consuming the movement stops other pointer handlers from acting on this
                    // drag.
                    drag.consume()
                    dragProgress = (lastOffsetX / size.width).coerceIn(0f, 1f)
                    drag = awaitDragOrCancellation(down.id)
                }
                // Runs after both a release and a cancellation, so the last dragged fraction is
                // reported either way.
                onProgressChange(dragProgress)
                // Clearing isDragging only after 200 ms keeps the fill on the dragged value for
                // that time instead of showing playback progress right away.
                coroutineScope.launch {
                    delay(200)
                    isDragging = false
                }
            }
        }
    }
    // The bar and both labels stay within 1000 dp of width.
    Row(
        modifier = modifier.widthIn(max = 1000.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 当前时间
        Text(
            text = formatSongDuration(currentMillis.toDuration(DurationUnit.MILLISECONDS)),
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace
        )
        // 进度条
        Box(
            modifier = Modifier
                .weight(1f)
                .height(6.dp)
                .background(
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                    CircleShape
                )
                .pointerInput(Unit, seekBarDragHandler),
        ) {
            // The fraction passed to fillMaxWidth sets how much of the track this bar covers. Both
            // sources of the fraction are already kept between 0 and 1.
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (isDragging) dragProgress else animatedProgress)
                    .height(6.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape)
            )
        }
        // 总时长
        Text(
            text = formatSongDuration(durationMillis.toDuration(DurationUnit.MILLISECONDS)),
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace
        )
    }
}
