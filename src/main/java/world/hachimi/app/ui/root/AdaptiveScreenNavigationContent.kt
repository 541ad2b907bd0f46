/*
 * Adapts navigation content that takes a navigate callback into content that takes a DrawerState,
 * passing a callback that closes that drawer whenever a route is chosen.
 */
package world.hachimi.app.ui.root

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import world.hachimi.app.nav.Route

private class AdaptiveScreenNavigationContent(
    private val scope: CoroutineScope,
    private val navigationContent: @Composable (onNavigate: (Route) -> Unit) -> Unit,
) : @Composable (DrawerState) -> Unit {
    @Composable
    override fun invoke(drawerState: DrawerState) {
        val onNavigateToModules: (Route) -> Unit = {
            scope.launch {
                drawerState.close()
            }
        }

        navigationContent.invoke(onNavigateToModules)
    }
}
