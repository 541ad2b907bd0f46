/*
 * Returns a Transition<Int>'s target state through a no-argument function, reading it on each
 * call.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.animation.core.Transition

class AnimateFloatScaleTargetState(private val transition: Transition<Int>) : Function0<Int> {
    override fun invoke(): Int {
        return transition.targetState
    }
}
