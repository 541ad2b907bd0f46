/*
 * Shows the creation-center sub-page for the given route and animates the swap whenever the route
 * value changes.
 */
package world.hachimi.app.ui.creation

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import world.hachimi.app.nav.Route
import world.hachimi.app.ui.creation.artwork.MyArtworkScreen
import world.hachimi.app.ui.creation.publish.PublishScreen

/**
 * 创作中心。按子路由在作品管理与发布两个子页之间切换。
 */
@Composable
fun CreationCenterScreen(child: Route.Root.CreationCenter) {
    // 作品管理⇄发布 互跳走 AnimatedContent 的默认过渡动画。
    AnimatedContent(
        targetState = child,
        modifier = Modifier.fillMaxSize(),
    ) { target ->
        when (target) {
            // Branching on target rather than child lets the outgoing page keep rendering its own
            // route while the transition runs.
            Route.Root.CreationCenter.MyArtwork -> MyArtworkScreen()
            Route.Root.CreationCenter.Publish -> PublishScreen()
        }
    }
}
