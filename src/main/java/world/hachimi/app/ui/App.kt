/*
 * Shows the screen for the current navigation route and layers the expanded player and the
 * snackbar host over it, all inside the app theme. Every value comes from the injected
 * GlobalStore, so a change to its route, its player flag or its snackbar state recomposes this
 * tree.
 */
package world.hachimi.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route
import world.hachimi.app.ui.auth.AuthScreen
import world.hachimi.app.ui.auth.ForgetPasswordScreen
import world.hachimi.app.ui.insets.currentSafeAreaInsets
import world.hachimi.app.ui.player.PlayerScreen
import world.hachimi.app.ui.root.RootScreen
import world.hachimi.app.ui.theme.AppTheme

/**
 * The current route's screen, the expanded player over it, and alerts as snackbars.
 */
@Composable
fun App(global: GlobalStore = koinInject()) {
    // A null darkMode follows the system setting, and any non-null value overrides it.
    AppTheme(global.darkMode ?: isSystemInDarkTheme()) {
        // Registered after the activity's handler, so back shrinks the expanded player first.
        BackHandler(global.playerExpanded) { global.shrinkPlayer() }
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize()) {
                // Root is the only branch that passes its route object on to the screen.
                when (val route = global.nav.current) {
                    is Route.Root -> RootScreen(route)
                    Route.Auth -> AuthScreen()
                    Route.ForgetPassword -> ForgetPasswordScreen()
                }
                // It is drawn after the route screen in the Box, so the player covers that screen.
                // The slide offset equals the full height, so the player enters from the bottom
                // edge and leaves through it.
                AnimatedVisibility(
                    global.playerExpanded,
                    enter = slideInVertically { it },
                    exit = slideOutVertically { it },
                ) {
                    PlayerScreen()
                }
                // It is the last child, so snackbars draw above the player as well. The bottom
                // padding adds the safe-area inset to a fixed 96dp.
                SnackbarHost(
                    global.snackbarHostState,
                    Modifier.align(Alignment.BottomCenter).padding(bottom = currentSafeAreaInsets().bottom + 96.dp),
                )
            }
        }
    }
}
