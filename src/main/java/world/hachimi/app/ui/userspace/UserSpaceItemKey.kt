/*
 * Turns a per-item key function into an index-based one by reading items at each index.
 */
package world.hachimi.app.ui.userspace

class UserSpaceItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
