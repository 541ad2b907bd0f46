/*
 * Builds one shared Ktor client for downloads, with 60-second timeouts.
 */
package world.hachimi.app.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout

internal val downloadHttpClient = HttpClient(){
    install(HttpTimeout){
        connectTimeoutMillis = 60_000
        // Limits the whole request, however large the download.
        requestTimeoutMillis = 60_000
        socketTimeoutMillis = 60_000
    }
}
