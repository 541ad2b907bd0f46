/*
 * Callback contract for receiving new token pairs and reporting authentication failures; both
 * calls suspend.
 */
package world.hachimi.app.api

interface AuthenticationListener {
    suspend fun onTokenChange(accessToken: String, refreshToken: String)

    suspend fun onAuthenticationError(err: AuthError)
}
