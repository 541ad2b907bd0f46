package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.AuthModule
import world.hachimi.app.getPlatform
import world.hachimi.app.logging.Logger

/**
 * Resets a password with a code sent to the e-mail; sending the code first passes the captcha step.
 */
class ForgetPasswordViewModel(
    private val api: ApiClient,
    private val global: GlobalStore,
) : ViewModel() {
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var passwordRepeat by mutableStateOf("")
    var verifyCode by mutableStateOf("")
    /** Seconds until a new code may be sent; below zero once it may. */
    var codeRemainSecs by mutableIntStateOf(-1)
        private set
    var operating by mutableStateOf(false)
        private set
    var showSuccessDialog by mutableStateOf(false)
        private set
    var showCaptchaDialog by mutableStateOf(false)
        private set
    private var captchaKey: String? = null
    private var countdownJob: Job? = null

    fun mounted() {
        password = ""
        passwordRepeat = ""
        verifyCode = ""
    }

    fun dispose() {
        showCaptchaDialog = false
        captchaKey = null
    }

    fun sendVerifyCode() = launchOperating("Failed to generate captcha") {
        val resp = api.authModule.generateCaptcha()
        if (resp.ok) {
            val data = resp.okData<AuthModule.GenerateCaptchaResp>()
            captchaKey = data.captchaKey
            getPlatform().openUrl(data.url)
            showCaptchaDialog = true
        } else global.alert(resp.errData<CommonError>().msg)
    }

    fun captchaContinue() {
        showCaptchaDialog = false
        val key = captchaKey ?: return
        captchaKey = null
        launchOperating("Failed to send verify code") {
            val resp = api.authModule.sendEmailCode(AuthModule.SendEmailCodeReq(email, key))
            if (resp.ok) {
                countdownJob?.cancel()
                countdownJob = viewModelScope.launch {
                    codeRemainSecs = 60
                    while (codeRemainSecs >= 0) {
                        delay(1000)
                        codeRemainSecs--
                    }
                }
            } else global.alert(resp.errData<CommonError>().msg)
        }
    }

    fun submit() = launchOperating("Failed to reset password") {
        val resp = api.authModule.resetPassword(AuthModule.ResetPasswordReq(email, verifyCode, password))
        if (resp.ok) showSuccessDialog = true else global.alert(resp.errData<CommonError>().msg)
    }

    /** Closing the success dialog goes back to the login screen. */
    fun closeDialog() {
        showSuccessDialog = false
        global.nav.back()
    }

    private fun launchOperating(failure: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            operating = true
            try {
                block()
            } catch (e: Throwable) {
                Logger.e(TAG, failure, e)
                global.alert(e.message)
            } finally {
                operating = false
            }
        }
    }

    companion object {
        private const val TAG = "ForgetPasswordViewModel"
    }
}
