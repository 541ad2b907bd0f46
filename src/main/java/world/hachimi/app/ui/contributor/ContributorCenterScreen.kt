/*
 * Fills the screen and shows one sub-page chosen by the given route.
 */
package world.hachimi.app.ui.contributor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import world.hachimi.app.nav.Route

/**
 * 贡献者中心。按子路由在审核列表与审核详情之间切换。
 */
@Composable
fun ContributorCenterScreen(child: Route.Root.ContributorCenter) {
    Box(modifier = Modifier.fillMaxSize()) {
        when (child) {
            // ReviewList is compared by equality as a single value, while ReviewDetail is matched
            // by type, so a smart cast gives access to its reviewId.
            Route.Root.ContributorCenter.ReviewList -> ReviewScreen()
            is Route.Root.ContributorCenter.ReviewDetail -> ReviewDetailScreen(child.reviewId)
        }
    }
}
