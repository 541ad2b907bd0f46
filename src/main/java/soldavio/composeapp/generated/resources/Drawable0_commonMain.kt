/*
 * Declares each drawable as a lazily created DrawableResource. Each one has the id
 * "drawable:<name>" and a single ResourceItem with an empty qualifier set, pointing at one file
 * under the shared path prefix. The collector at the end registers every drawable under its bare
 * name, in the map that ActualResourceCollectors builds.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package soldavio.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every item; joined with "drawable/brand.xml" it forms the full path of
 * the brand drawable.
 */
private const val MD: String = "composeResources/soldavio.composeapp.generated.resources/"

val Res.drawable.brand: DrawableResource by lazy { DrawableResource("drawable:brand", setOf(
    ResourceItem(setOf(), "${MD}drawable/brand.xml", -1, -1),
)) }

/**
 * The file name uses a hyphen while the id, key and property use an underscore, so lookups must
 * use the underscore form.
 */
val Res.drawable.compose_multiplatform: DrawableResource by lazy { DrawableResource("drawable:compose_multiplatform", setOf(
    ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
)) }

/**
 * Only the PNG entry; the other drawables point at XML files.
 */
val Res.drawable.icon_3d_512x: DrawableResource by lazy { DrawableResource("drawable:icon_3d_512x", setOf(
    ResourceItem(setOf(), "${MD}drawable/icon_3d_512x.png", -1, -1),
)) }

val Res.drawable.icon_vector: DrawableResource by lazy { DrawableResource("drawable:icon_vector", setOf(
    ResourceItem(setOf(), "${MD}drawable/icon_vector.xml", -1, -1),
)) }

val Res.drawable.logo_text: DrawableResource by lazy { DrawableResource("drawable:logo_text", setOf(
    ResourceItem(setOf(), "${MD}drawable/logo_text.xml", -1, -1),
)) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading each property here runs its lazy initializer, so every drawable is created when the
  // collected map is first built.
  map.put("brand", Res.drawable.brand)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("icon_3d_512x", Res.drawable.icon_3d_512x)
  map.put("icon_vector", Res.drawable.icon_vector)
  map.put("logo_text", Res.drawable.logo_text)
}
