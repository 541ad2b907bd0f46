/*
 * Exposes a Transition<Int>'s current segment through a no-argument function, reading it again on
 * each call.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.animation.core.Transition

class AnimateFloatAlphaSegment(private val transition: Transition<Int>) : Function0<Transition.Segment<Int>> {
    override fun invoke(): Transition.Segment<Int> {
        return transition.segment
    }
}
