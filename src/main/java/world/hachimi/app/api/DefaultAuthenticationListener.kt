/*
 * Listener that ignores token changes and turns any authentication error into an
 * IllegalStateException through error().
 */
package world.hachimi.app.api

object DefaultAuthenticationListener : AuthenticationListener {
    override suspend fun onTokenChange(accessToken: String, refreshToken: String) {
    }

    override suspend fun onAuthenticationError(err: AuthError) {
        error("Authentication error: $err")
    }
}
