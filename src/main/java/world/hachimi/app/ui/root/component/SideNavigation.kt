/*
 * Defines the table of root destinations, each with a label, an icon and a route, and the drawer
 * that lists them. LibraryScreen reads the same navigationEntries list to label its cards, so an
 * entry looks the same in both places. SideNavigation highlights the entry whose route equals
 * current and reports a click as that entry's route. It does not navigate or store a selection
 * itself; onChange decides what happens.
 */
package world.hachimi.app.ui.root.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Publish
import androidx.compose.material.icons.rounded.RateReview
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import world.hachimi.app.nav.Route

/**
 * One row of the table: the label shown, its icon and the root route it opens. internal keeps the
 * type to this module.
 */
internal class NavigationEntry(val label: String, val icon: ImageVector, val route: Route.Root)

/**
 * The list order is the drawer's order from top to bottom. LibraryScreen's lookup takes the first
 * entry whose route matches, so the first listing of a route decides its label there.
 */
internal val navigationEntries = listOf(
    NavigationEntry("首页", Icons.Rounded.Home, Route.Root.Home),
    NavigationEntry("音乐库", Icons.Rounded.LibraryMusic, Route.Root.Library),
    NavigationEntry("最近播放", Icons.Rounded.History, Route.Root.RecentPlay),
    NavigationEntry("我的歌单", Icons.AutoMirrored.Rounded.QueueMusic, Route.Root.MyPlaylist.List),
    NavigationEntry("播放队列", Icons.AutoMirrored.Rounded.PlaylistPlay, Route.Root.Queue),
    NavigationEntry("我的作品", Icons.Rounded.Palette, Route.Root.CreationCenter.MyArtwork),
    NavigationEntry("发布作品", Icons.Rounded.Publish, Route.Root.CreationCenter.Publish),
    NavigationEntry("审核作品", Icons.Rounded.RateReview, Route.Root.ContributorCenter.ReviewList),
    NavigationEntry("委员会中心", Icons.Rounded.Gavel, Route.Root.CommitteeCenter),
    NavigationEntry("个人资料", Icons.Rounded.AccountCircle, Route.Root.Profile),
    NavigationEntry("设置", Icons.Rounded.Settings, Route.Root.Setting),
)

/**
 * The root's navigation entries; choosing one hands its route to onChange.
 */
@Composable
fun SideNavigation(current: Route.Root, onChange: (Route) -> Unit) {
    /**
     * The column scrolls so that all eleven entries stay reachable in a short window.
     */
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // selected compares routes with ==, so when current is a route that is not in this table,
        // no item is highlighted.
        navigationEntries.forEach { entry ->
            NavigationDrawerItem(
                label = { Text(entry.label) },
                icon = { Icon(entry.icon, null) },
                selected = current == entry.route,
                onClick = { onChange(entry.route) },
            )
        }
    }
}
