/*
 * Root namespace for the generated resources. The empty nested objects serve as receivers for
 * per-kind extension properties. Two helpers resolve a relative path under this module's resource
 * prefix.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package soldavio.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  object drawable {
  }

  object string {
  }

  object array {
  }

  object plurals {
  }

  object font {
  }

  /**
   * Suspends while reading; path is relative, e.g. "drawable/brand.xml".
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/soldavio.composeapp.generated.resources/" + path)

  fun getUri(path: String): String = getResourceUri("composeResources/soldavio.composeapp.generated.resources/" + path)
}
