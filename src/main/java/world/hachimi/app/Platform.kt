/*
 * Describes the host platform: identity strings, cache and data directories, and URL opening.
 */
package world.hachimi.app

import io.github.vinceglb.filekit.PlatformFile

interface Platform {
    val name: String
    val platformVersion: String
    val variant: String
    val cacheDir: PlatformFile
    val dataDir: PlatformFile

    fun openUrl(url: String)
}
