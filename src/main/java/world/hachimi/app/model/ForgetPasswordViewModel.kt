package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.AuthModule

/**
 * Resets a password with a code sent to the e-mail; sending the code first passes the captcha step.
 */
class ForgetPasswordViewModel(
    api: ApiClient,
    global: GlobalStore,
) : CaptchaViewModel(api, global, "ForgetPasswordViewModel") {
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var passwordRepeat by mutableStateOf("")
    var verifyCode by mutableStateOf("")
    var showSuccessDialog by mutableStateOf(false)
        private set

    /**
     * Clears the password fields and the code but keeps the e-mail.
     */
    fun mounted() {
        password = ""
        passwordRepeat = ""
        verifyCode = ""
    }

    /**
     * Drops any pending captcha, so a later confirm sends nothing.
     */
    fun dispose() = closeCaptcha()

    /**
     * email is read when the captcha dialog is confirmed.
     */
    fun sendVerifyCode() = withCaptcha("Failed to send verify code") { sendCode(email, it) }

    fun submit() = launchOperating("Failed to reset password") {
        // passwordRepeat is not sent, so matching it with password is left to the screen.
        val resp = api.authModule.resetPassword(AuthModule.ResetPasswordReq(email, verifyCode, password))
        if (resp.ok) showSuccessDialog = true else global.alert(resp.errData<CommonError>().msg)
    }

    /** Closing the success dialog goes back to the login screen. */
    fun closeDialog() {
        showSuccessDialog = false
        global.nav.back()
    }
}
