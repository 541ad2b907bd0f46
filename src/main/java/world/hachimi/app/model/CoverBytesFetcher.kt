/*
 * Downloads a song's cover image as raw bytes by sending a GET to the detail's cover URL through
 * the player service's shared HTTP client.
 */
package world.hachimi.app.model

import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsBytes

import world.hachimi.app.api.module.SongModule

internal class CoverBytesFetcher(
    private val service: PlayerService,
    private val detail: SongModule.PublicSongDetail
) {
    suspend fun fetch(): ByteArray {
        return service.api.httpClient
            .prepareGet(detail.coverUrl)
            .execute()
            .bodyAsBytes()
    }
}
