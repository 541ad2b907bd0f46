/*
 * Turns a key function of index and item into one that takes only the index, by looking up the
 * item in the list first.
 */
package world.hachimi.app.ui.player.components

class LyricsItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<String>,

    ) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
