/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package world.hachimi.app.ui.playlist

internal class ItemKeyFactory(
  private val key: (
    index: Int,
    item: @ParameterName(name = "item") Any
  ) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {

  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
