/*
 * Every screen the navigator can show, as a sealed hierarchy in which data classes carry each
 * screen's argument. Because routes compare by value, pushing a route equal to the one shown adds
 * no entry. Root routes appear inside the root screen, while Auth and ForgetPassword sit beside
 * it.
 */
package world.hachimi.app.nav

import world.hachimi.app.model.SearchViewModel

sealed class Route {
    /**
     * Routes shown inside the root screen, between its navigation and the footer player.
     */
    sealed class Root : Route() {
        data object Home : Root()
        data object RecentPlay : Root()
        data object Profile : Root()
        data object Queue : Root()
        data object Library : Root()
        data object Setting : Root()
        /**
         * Query and type are both part of equality, so the same query under another type is a
         * different route.
         */
        data class Search(
            val query: String,
            val type: SearchViewModel.SearchType = SearchViewModel.SearchType.SONG,
        ) : Root()

        sealed class MyPlaylist : Root() {
            data object List : MyPlaylist()
            data class Detail(val playlistId: Long) : MyPlaylist()
        }

        /**
         * A null uid is the signed-in user's own space.
         */
        data class PublicUserSpace(val uid: Long?) : Root()
        data object CommitteeCenter : Root()

        sealed class CreationCenter : Root() {
            data object MyArtwork : CreationCenter()
            data object Publish : CreationCenter()
        }

        sealed class ContributorCenter : Root() {
            data object ReviewList : ContributorCenter()
            /**
             * Carries the reviewId of the brief that ReviewViewModel.detail was called with.
             */
            data class ReviewDetail(val reviewId: Long) : ContributorCenter()
        }
    }

    data object Auth : Route()
    data object ForgetPassword : Route()
}
