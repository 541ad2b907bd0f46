/*
 * Key function that ignores its item and always returns null.
 */
package world.hachimi.app.ui.userspace

object UserSpaceNoKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
