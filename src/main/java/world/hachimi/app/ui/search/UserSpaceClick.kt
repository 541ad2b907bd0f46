package world.hachimi.app.ui.search

import world.hachimi.app.api.module.UserModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route

// Opens the public space of the clicked user
internal class UserSpaceClick(
    private val global: GlobalStore,
    private val item: UserModule.PublicUserProfile
) : () -> Unit {
    /**
     * Each call pushes a new route. Repeated clicks stack duplicate entries.
     */
    override fun invoke() {
        global.nav.push(Route.Root.PublicUserSpace(item.uid))
    }
}
