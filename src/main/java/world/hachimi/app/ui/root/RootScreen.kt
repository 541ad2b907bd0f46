/*
 * Lays out the app's root shell and chooses which top-level screen to show for a Route.Root.
 * RootScreen passes a navigation lambda and animated route content to AdaptiveScreen, which
 * measures the available width and picks either a modal-drawer layout (CompactScreen) or a fixed
 * side-panel layout (ExpandedScreen). A selection in SideNavigation goes first to GlobalStore.nav
 * and then to a layout-specific callback, which closes the drawer in the compact layout. The
 * private extension functions at the end reshape the same lambdas into the form each layout
 * expects.
 */
package world.hachimi.app.ui.root

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route
import world.hachimi.app.ui.committee.CommitteeCenterScreen
import world.hachimi.app.ui.contributor.ContributorCenterScreen
import world.hachimi.app.ui.creation.CreationCenterScreen
import world.hachimi.app.ui.home.HomeScreen
import world.hachimi.app.ui.player.FooterPlayer
import world.hachimi.app.ui.playlist.PlaylistRouteScreen
import world.hachimi.app.ui.recentplay.RecentPlayScreen
import world.hachimi.app.ui.root.component.MusicQueue
import world.hachimi.app.ui.search.SearchScreen
import world.hachimi.app.ui.userspace.UserSpaceScreen
import world.hachimi.app.ui.root.component.SideNavigation
import world.hachimi.app.ui.root.component.TopAppBar
import world.hachimi.app.util.WindowSize

@Composable
fun RootScreen(routeContent: Route.Root) {
    // GlobalStore comes from Koin; it supplies navigation, the player and the per-screen models
    // used below.
    val global = koinInject<GlobalStore>()
    AdaptiveScreen(
        navigationContent = { onChange ->
            SideNavigation(routeContent, {
                // The route is pushed before onChange runs, so the drawer closes only after
                // navigation has been recorded.
                global.nav.push(it)
                onChange(it)
            })
        }
    ) {
        // AnimatedContent keys its transition on routeContent, so each change of root route
        // animates from the old screen to the new one.
        AnimatedContent(routeContent, content = animatedRouteContent(global))
    }
}

@Composable
private fun AdaptiveScreen(
    navigationContent: @Composable (onChange: (Route) -> Unit) -> Unit,
    content: @Composable () -> Unit,
) {
    // This scope outlives individual drawer callbacks, so it can launch the suspend
    // drawerState.close() when a navigation item is chosen.
    val drawerScope = rememberCoroutineScope()

    BoxWithConstraints {
        // Narrow windows get a modal drawer, wide ones a fixed side panel
        if (maxWidth < WindowSize.MEDIUM) {
            CompactScreen(
                navigationContent = navigationContent.drawerNavigation(drawerScope),
                content = content
            )
        } else {
            ExpandedScreen(
                navigationContent = navigationContent.expandedNavigation(),
                content = content
            )
        }
    }
}

@Composable
private fun CompactScreen(
    navigationContent: @Composable (DrawerState) -> Unit,
    content: @Composable () -> Unit,
    global: GlobalStore = koinInject(),
) {
    // The drawer starts closed on every entry into the compact layout, because this state is
    // remembered only while CompactScreen stays in composition.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // This is a separate scope from the one in AdaptiveScreen; it backs only the top bar's open
    // and close toggle.
    val drawerScope = rememberCoroutineScope()
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                Modifier.width(300.dp),
                content = navigationContent.drawerSheetContent(drawerState),
            )
        }
    ) {
        Scaffold(
            topBar = global.compactTopBar(drawerScope, drawerState),
            bottomBar = { FooterPlayer() },
            content = content.compactBody(),
        )
    }
}

@Composable
private fun ExpandedScreen(
    navigationContent: @Composable () -> Unit,
    content: @Composable () -> Unit,
    global: GlobalStore = koinInject(),
) {
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The trailing action is empty here, while compactTopBar uses the same slot to toggle the
        // drawer.
        TopAppBar(global) {  }
        // weight(1f) gives the row all the height left between the top bar and the footer player.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                Modifier
                    .padding(start = 24.dp, top = 24.dp, end = 0.dp, bottom = 24.dp)
                    .width(300.dp)
            ) {
                navigationContent()
            }
            Spacer(Modifier.width(24.dp))
            // The content pane takes all width left after the 300dp panel and the 24dp spacer.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                content()
            }
        }

        FooterPlayer()
    }
}

private fun animatedRouteContent(global: GlobalStore): @Composable AnimatedContentScope.(Route.Root) -> Unit = { route ->
    when (route) {
        Route.Root.Home -> HomeScreen()
        Route.Root.RecentPlay -> RecentPlayScreen()
        Route.Root.Profile -> ProfileScreen(global.profile)
        // currentPlaying uses fetchingSongId while metadata is still loading, then switches to
        // songInfo's id, which may be null when nothing is loaded.
        Route.Root.Queue -> global.player.playerState.let { state ->
            MusicQueue(
                { global.nav.back() },
                global.player.musicQueue,
                currentPlaying = if (state.fetchingMetadata) state.fetchingSongId else state.songInfo?.id,
                { global.player.playSongInQueue(it) },
                { global.player.removeFromQueue(it) },
                { global.player.clearQueue() },
                Modifier.fillMaxSize().padding(24.dp),
            )
        }
        Route.Root.Library -> LibraryScreen(global.library)
        is Route.Root.Search -> SearchScreen(route.query, route.type)
        Route.Root.Setting -> SettingScreen(global.settings)
        is Route.Root.MyPlaylist -> PlaylistRouteScreen(route)
        is Route.Root.PublicUserSpace -> UserSpaceScreen(route.uid)
        Route.Root.CommitteeCenter -> CommitteeCenterScreen()
        is Route.Root.CreationCenter -> CreationCenterScreen(route)
        is Route.Root.ContributorCenter -> ContributorCenterScreen(route)
    }
}

/**
 * Adapts the navigation lambda to the drawer layout. Its onChange callback launches
 * drawerState.close() because close is a suspend function and cannot run directly in the click
 * callback.
 */
private fun (@Composable (onChange: (Route) -> Unit) -> Unit).drawerNavigation(
    drawerScope: CoroutineScope,
): @Composable (DrawerState) -> Unit = { drawerState ->
    this@drawerNavigation({
        drawerScope.launch { drawerState.close() }
    })
}

/**
 * The wide layout has no drawer to dismiss, so onChange is a no-op.
 */
private fun (@Composable (onChange: (Route) -> Unit) -> Unit).expandedNavigation(): @Composable () -> Unit = {
    this@expandedNavigation({})
}

/**
 * Builds a CompactScreenDrawerSheet from the drawer-aware navigation lambda and the drawer state.
 * It then invokes that sheet inside the ModalDrawerSheet's ColumnScope.
 */
private fun (@Composable (DrawerState) -> Unit).drawerSheetContent(
    drawerState: DrawerState,
): @Composable ColumnScope.() -> Unit = {
    with(CompactScreenDrawerSheet(this@drawerSheetContent, drawerState)) { invoke() }
}

/**
 * Builds the compact top bar lambda. Its action is bound to the given scope and drawer state, so
 * pressing it toggles the drawer.
 */
private fun GlobalStore.compactTopBar(
    scope: CoroutineScope,
    drawerState: DrawerState,
): @Composable () -> Unit = {
    TopAppBar(this@compactTopBar) {
        scope.launch {
            // A closed drawer opens; an open or moving drawer is asked to close.
            if (drawerState.isClosed) drawerState.open()
            else drawerState.close()
        }
    }
}

/**
 * Wraps the body in a Column padded by the Scaffold's inner padding, so the content stays clear of
 * the top bar and the footer player.
 */
private fun (@Composable () -> Unit).compactBody(
): @Composable (PaddingValues) -> Unit = { padding ->
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
    ) {
        this@compactBody()
    }
}
