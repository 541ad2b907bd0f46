/*
 * Renders the navigation content with a navigate callback that does nothing, so choosing a route
 * triggers no extra step.
 */
package world.hachimi.app.ui.root

import androidx.compose.runtime.Composable
import world.hachimi.app.nav.Route

private class AdaptiveScreenNoOpNavigation(
    private val navigationContent: @Composable (onNavigate: (Route) -> Unit) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onNoOpNavigate: (Route) -> Unit = {}
        navigationContent.invoke(onNoOpNavigate)
    }
}
