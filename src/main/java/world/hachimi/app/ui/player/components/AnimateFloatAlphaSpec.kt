/*
 * A stateless singleton function that ignores its segment, composer and change-flag arguments and
 * returns a spring spec for Float values.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composer

object AnimateFloatAlphaSpec : Function3<Transition.Segment<Int>, Composer?, Int, SpringSpec<Float>> {
    override fun invoke(segment: Transition.Segment<Int>, composer: Composer?, changed: Int): SpringSpec<Float> {
        // Calling spring() with no arguments takes Compose's default damping ratio and stiffness.
        return spring()
    }
}
