/*
 * Describes the request and response bodies of the account endpoints and sends each call to the
 * ApiClient with its path. Each method is one suspend call returning a WebResp that holds either
 * the typed data or a CommonError, and the module keeps no state of its own. Login and register
 * return an access and refresh token pair, and refreshToken trades a refresh token for a new pair.
 * Every call here passes false as its flag.
 */
package world.hachimi.app.api.module

import kotlinx.serialization.Serializable
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

class AuthModule(private val client: ApiClient) {
    @Serializable
    data class GenerateCaptchaResp(val captchaKey: String, val url: String)

    /**
     * captchaKey is the key from generateCaptcha's response.
     */
    @Serializable
    data class LoginReq(val email: String, val password: String, val captchaKey: String)

    /** The tokens are JWT-like: the access token's payload carries `exp` (epoch seconds). */
    @Serializable
    data class LoginResp(
        val uid: Long,
        val username: String,
        val avatarUrl: String?,
        val accessToken: String,
        val refreshToken: String,
    )

    /**
     * Needs a captcha key, as login does; the code it sends is what RegisterReq.code and
     * ResetPasswordReq.code then carry.
     */
    @Serializable
    data class SendEmailCodeReq(val email: String, val captchaKey: String)

    @Serializable
    data class RegisterReq(val email: String, val password: String, val code: String, val username: String)

    /**
     * Unlike LoginResp it has no avatar URL, so callers have none to store after registering.
     */
    @Serializable
    data class RegisterResp(val uid: Long, val username: String, val accessToken: String, val refreshToken: String)

    @Serializable
    data class ResetPasswordReq(val email: String, val code: String, val newPassword: String)

    @Serializable
    data class RefreshTokenReq(val refreshToken: String)

    /**
     * Returned by refreshToken, with a new access token and a new refresh token.
     */
    @Serializable
    data class TokenPair(val accessToken: String, val refreshToken: String)

    /** The captcha counts as solved once the page at [GenerateCaptchaResp.url] has been opened. */
    suspend fun generateCaptcha(): WebResp<GenerateCaptchaResp, CommonError> =
        client.getCaptcha("/auth/captcha/generate", false)

    suspend fun login(req: LoginReq): WebResp<LoginResp, CommonError> =
        loginEmailPost(client, false, "/auth/login/email", req)

    suspend fun sendEmailCode(req: SendEmailCodeReq): WebResp<Unit, CommonError> =
        client.postRequest(false, "/auth/send_email_code", req)

    suspend fun register(req: RegisterReq): WebResp<RegisterResp, CommonError> =
        RegisterEmailPost(false, client, "/auth/register/email", req)()

    suspend fun resetPassword(req: ResetPasswordReq): WebResp<Unit, CommonError> =
        client.postResetPassword(false, "/auth/reset_password", req)

    /**
     * Trades the refresh token from a LoginResp, RegisterResp or earlier TokenPair for a new
     * TokenPair.
     */
    suspend fun refreshToken(req: RefreshTokenReq): WebResp<TokenPair, CommonError> =
        client.post("/auth/refresh_token", req, false)
}
