/*
 * Renders the library as a scrolling column with a title and one clickable card for each route
 * passed in. Each card takes its label and icon from the matching entry in navigationEntries, the
 * same table the side navigation draws. A tap pushes the card's route onto the nav of the
 * GlobalStore, which Koin injects unless one is passed.
 */
package world.hachimi.app.ui.root

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route
import world.hachimi.app.ui.root.component.navigationEntries

/**
 * The user's collections, each opening its own screen.
 */
@Composable
fun LibraryScreen(entries: List<Route.Root>, global: GlobalStore = koinInject()) {
    // verticalScroll comes before padding, so the 24 dp inset scrolls with the content instead of
    // staying fixed at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("音乐库", style = MaterialTheme.typography.titleLarge)
        // Cards follow the order of entries, not of navigationEntries, and an empty list leaves
        // only the title. first throws if a route has no entry in navigationEntries, so every
        // route passed in must be one of them.
        entries.forEach { route ->
            val entry = navigationEntries.first { it.route == route }
            // The click handler sits on the card itself, so the whole card area pushes the route.
            Card(Modifier.clickable { global.nav.push(route) }) {
                // The transparent container lets the card's own colour show through instead of the
                // list item's surface colour.
                ListItem(
                    headlineContent = { Text(entry.label) },
                    leadingContent = { Icon(entry.icon, null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}
