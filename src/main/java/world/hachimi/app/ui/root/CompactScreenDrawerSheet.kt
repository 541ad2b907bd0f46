/*
 * Lays out a drawer sheet's body: the logo, padded on three sides, and then the navigation content
 * in a padded box, which is given the drawer state.
 */
package world.hachimi.app.ui.root

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import world.hachimi.app.ui.component.Logo

internal class CompactScreenDrawerSheet(
    private val navigationContent: @Composable (DrawerState) -> Unit,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Logo(modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp))

        Box(
            modifier = Modifier.padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            navigationContent.invoke(drawerState)
        }
    }
}
