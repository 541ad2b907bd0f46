/*
 * Builds name-keyed lookup maps of the generated resources, one per resource kind, and exposes
 * each map as an extension property on Res. Each map sits behind its own lazy delegate, so it is
 * built on first read and then reused. Only the drawable map gets entries, through the collector
 * function in the drawable file. The string, string array, plural and font maps are created with
 * no entries.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package soldavio.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

// DrawableResource
private val allDrawableResourcesDelegate = lazy {
  mutableMapOf<String, DrawableResource>().apply {
    // Runs inside apply, so the collector writes straight into the new map under bare names such
    // as "brand".
    _collectCommonMainDrawable0Resources(this)
  }
}

/**
 * Kotlin's default lazy mode is synchronized, so the map is built at most once even under
 * concurrent reads.
 */
val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

// StringResource
private val allStringResourcesDelegate = lazy {
  mutableMapOf<String, StringResource>().apply {
    
  }
}

/**
 * The apply block adds nothing, so any lookup in this map returns null.
 */
val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

// StringArrayResource
private val allStringArrayResourcesDelegate = lazy {
  mutableMapOf<String, StringArrayResource>().apply {
    
  }
}

val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

// PluralStringResource
private val allPluralStringResourcesDelegate = lazy {
  mutableMapOf<String, PluralStringResource>().apply {
    
  }
}

val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

// FontResource
private val allFontResourcesDelegate = lazy {
  mutableMapOf<String, FontResource>().apply {
    
  }
}

val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
