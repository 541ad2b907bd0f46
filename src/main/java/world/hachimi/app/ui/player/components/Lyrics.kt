/*
 * Shows lyrics as a scrolling list that follows the playing line, or a music-note icon while
 * loading or when there are no lines. Each change of currentLine scrolls that line toward the
 * upper part of the box. Each row also animates its own scale and alpha toward the new line.
 * Gradients into fadeColor cover the top and bottom edges, and the padding lets the first and last
 * lines reach the same resting position.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun Lyrics(
    loading: Boolean,
    currentLine: Int,
    lines: List<String>,
    fadeColor: Color,
    modifier: Modifier,
) {
    // BoxWithConstraints supplies constraints.maxHeight in pixels for the scroll offset and
    // maxHeight in dp for the bottom padding.
    BoxWithConstraints(modifier = modifier) {
        val listState = rememberLazyListState()
        LaunchedEffect(currentLine) {
            // A value of -1 means no line is active, so the list jumps back to the top without
            // animation.
            if (currentLine == -1) {
                listState.scrollToItem(0)
            } else {
                // Keep the current line at roughly 30% of the visible height
                val offset = constraints.maxHeight * 0.3
                // For example, a box 1000 px tall gives offset 300.0, which rounds to 300; the
                // negative offset rests the line about 300 px below the list's top instead of at
                // it.
                listState.animateScrollToItem(currentLine, -offset.roundToInt())
            }
        }

        // The icon padding, the list's top content padding and both gradient bands share this
        // height, so the content starts just below the top fade.
        val fadeHeight = 64.dp
        // Loading is checked first, so the loading icon shows even if lines are already present.
        if (loading) {
            Icon(
                imageVector = Icons.Default.MusicNote,
                contentDescription = "Loading",
                modifier = Modifier
                    .padding(top = fadeHeight)
                    .size(28.dp),
                tint = LocalContentColor.current.copy(alpha = 0.48f),
            )
        } else if (lines.isEmpty()) {
            Icon(
                imageVector = Icons.Default.MusicNote,
                contentDescription = "No Lyrics",
                modifier = Modifier
                    .padding(top = fadeHeight)
                    .size(28.dp),
                tint = LocalContentColor.current.copy(alpha = 0.48f),
            )
        } else {
            // Bottom content padding equal to the full box height lets the last lines scroll up to
            // the 30% position rather than stopping at the end of the list.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        // The content is drawn first so that both gradients paint over the text
                        // and blend it into fadeColor at each edge.
                        drawContent()
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(fadeColor, Color.Transparent),
                                startY = 0f,
                                endY = fadeHeight.toPx()
                            ),
                            topLeft = Offset.Zero,
                            size = size.copy(height = fadeHeight.toPx())
                        )
                        // The bottom band runs from transparent at fadeHeight above the bottom
                        // edge to solid fadeColor at the edge, which mirrors the top band.
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(Color.Transparent, fadeColor),
                                startY = size.height - fadeHeight.toPx(),
                                endY = size.height
                            ),
                            topLeft = Offset(0f, size.height - fadeHeight.toPx()),
                            size = size.copy(height = fadeHeight.toPx()),
                        )
                    },
                state = listState,
                contentPadding = PaddingValues(top = fadeHeight, bottom = maxHeight)
            ) {
                // Each row compares its index with currentLine, so at -1 no row matches and every
                // row stays dimmed at alpha 0.48 and scale 1.0.
                itemsIndexed(lines) { i, line ->
                    val style =
                        if (i == currentLine)
                            MaterialTheme.typography.titleLarge
                        else MaterialTheme.typography.titleMedium

                    // Every row keeps its own transition on currentLine, so a change animates the
                    // old line out and the new line in at the same time.
                    val transition = updateTransition(targetState = currentLine, label = "Transition")
                    val scale by transition.animateFloat(
                        label = "Scale",
                    ) { current ->
                        if (current == i) 1.02f else 1.0f
                    }
                    val alpha by transition.animateFloat(
                        label = "Alpha",
                    ) { current ->
                        if (current == i) 1f else 0.48f
                    }
                    Text(
                        modifier = Modifier
                            .wrapContentWidth(Alignment.Start)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                                // Scaling from the left edge at mid-height keeps the enlarged
                                // current line aligned with the start of the other rows.
                                transformOrigin = TransformOrigin(0f, 0.5f)
                            },
                        text = line,
                        style = style,
                        color = LocalContentColor.current.copy(alpha = alpha)
                    )
                }
            }
        }
    }
}
