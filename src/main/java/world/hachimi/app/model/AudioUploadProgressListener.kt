/*
 * Forwards audio upload progress to the publish model as a 0..1 fraction.
 */
package world.hachimi.app.model

import io.ktor.client.content.ProgressListener

internal class AudioUploadProgressListener(private val model: PublishViewModel, private val size: Long) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        // Divides by the given size, not contentLength, so 3 of 4 bytes gives 0.75.
        model.setAudioUploadProgress((bytesSentTotal.toDouble() / size).toFloat().coerceIn(0f, 1f))
    }
}
