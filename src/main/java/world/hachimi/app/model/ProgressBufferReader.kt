/*
 * Reads an HTTP response body into an in-memory buffer and reports download progress as a 0..1
 * fraction when a total size is known.
 */
package world.hachimi.app.model

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.exhausted
import io.ktor.utils.io.readBuffer
import io.ktor.utils.io.readRemaining

import kotlinx.io.Buffer

import world.hachimi.app.logging.Logger

internal class ProgressBufferReader(
    private val headContentLength: Long?,
    private val onProgress: suspend (Float) -> Unit
) {
    suspend operator fun invoke(response: HttpResponse): Buffer {
        val contentLength = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
        Logger.i("global", "Content length: $contentLength bytes")
        // The response's own Content-Length header takes priority, and headContentLength from the
        // constructor is only the fallback.
        val actualContentLength = contentLength ?: headContentLength
        val channel: ByteReadChannel = response.body()
        if (actualContentLength == null) {
            // Without a known total size no progress can be reported, so read everything at once
            Logger.i("global", "Content-Length not found, progress is disabled")
            return channel.readBuffer()
        }

        val buffer = Buffer()
        var current = 0L
        while (channel.exhausted().not()) {
            // Reads at most DEFAULT_BUFFER_SIZE bytes per pass and adds the count actually
            // transferred to the running total.
            current += channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong()).transferTo(buffer)
            // The value is clamped, so 12000 bytes read against a declared 10000 reports 1.0, not
            // 1.2.
            onProgress((current.toFloat() / actualContentLength).coerceIn(0f, 1f))
        }
        return buffer
    }
}
