/*
 * Builds the compact layout's top app bar, whose menu button opens the drawer whose state is held
 * here.
 */
package world.hachimi.app.ui.root

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.ui.root.component.TopAppBar

private class CompactScreenTopBar(
    private val store: GlobalStore,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onMenuClick: () -> Unit = {
            scope.launch {
                drawerState.open()
            }
        }

        TopAppBar(
            store = store,
            onMenuClick = onMenuClick,
        )
    }
}
