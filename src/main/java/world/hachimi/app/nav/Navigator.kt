package world.hachimi.app.nav

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A back stack of routes; the last entry is the one shown. The first entry is never popped.
 */
class Navigator(start: Route) {
    val backStack: SnapshotStateList<Route> = mutableStateListOf(start)
    /**
     * Never throws, because the first entry is never popped.
     */
    val current: Route get() = backStack.last()

    fun push(route: Route) {
        // Choosing the route already shown adds no entry, so one back always leaves it.
        if (current != route) backStack.add(route)
    }

    fun back() {
        // Back on the first entry does nothing.
        if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
    }

    fun replace(route: Route) {
        // Swaps the shown entry, even the first, and keeps the stack size.
        backStack[backStack.lastIndex] = route
    }
}
