/*
 * Item looks up the profile at the given index and draws it with SearchUserItem, wiring a click
 * handler built by UserSpaceClick from the shared GlobalStore and that profile.
 */
package world.hachimi.app.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import world.hachimi.app.api.module.UserModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.ui.search.components.SearchUserItem

// Grid cell for one user in the search results
class SearchScreenContentItem(
    private val items: List<UserModule.PublicUserProfile>,
    private val global: GlobalStore,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // An index outside items throws, so the grid's item count must match items.size.
        val profile = items[index]
        // The handler is remembered per global and profile, so recompositions reuse it until
        // either changes.
        SearchUserItem(
            username = profile.username,
            profilePicture = profile.avatarUrl,
            onClick = remember(global, profile) { UserSpaceClick(global, profile) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
