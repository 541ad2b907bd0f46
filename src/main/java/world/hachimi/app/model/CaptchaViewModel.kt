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
 * The captcha step and the e-mail code countdown shared by the login/register and reset-password
 * view models: the captcha page is opened in the browser and the dialog's confirm goes on with the key.
 */
abstract class CaptchaViewModel(
    protected val api: ApiClient,
    protected val global: GlobalStore,
    private val tag: String,
) : ViewModel() {
    var operating by mutableStateOf(false)
        private set
    /** Seconds until a new code may be sent; below zero once it may. */
    var codeRemainSecs by mutableIntStateOf(-1)
        private set
    var showCaptchaDialog by mutableStateOf(false)
        private set
    private var captchaKey: String? = null
    private var captchaAction: (suspend (String) -> Unit)? = null
    private var captchaFailure = ""
    private var countdownJob: Job? = null

    /**
     * Key and action are cleared before launching, so a second confirm can't reuse the key. The
     * dialog closes even when nothing is pending.
     */
    fun captchaContinue() {
        showCaptchaDialog = false
        val key = captchaKey ?: return
        val action = captchaAction ?: return
        captchaKey = null
        captchaAction = null
        launchOperating(captchaFailure) { action(key) }
    }

    protected fun closeCaptcha() {
        showCaptchaDialog = false
        captchaKey = null
        captchaAction = null
    }

    /** Passes the captcha step, then runs [action] with the key; [failure] is logged if it throws. */
    protected fun withCaptcha(failure: String, action: suspend (String) -> Unit) = launchOperating("Failed to generate captcha") {
        val resp = api.authModule.generateCaptcha()
        if (resp.ok) {
            val data = resp.okData<AuthModule.GenerateCaptchaResp>()
            captchaKey = data.captchaKey
            captchaAction = action
            captchaFailure = failure
            // The page opens before the dialog shows, since the key counts only once its page has
            // been opened.
            getPlatform().openUrl(data.url)
            showCaptchaDialog = true
        } else global.alert(resp.errData<CommonError>().msg)
    }

    /** Sends a code to [email] and starts the countdown until another may be sent. */
    protected suspend fun sendCode(email: String, key: String) {
        val resp = api.authModule.sendEmailCode(AuthModule.SendEmailCodeReq(email, key))
        if (resp.ok) {
            // Without the cancel, a resend would run two loops that both count down.
            countdownJob?.cancel()
            countdownJob = viewModelScope.launch {
                codeRemainSecs = 60
                // Starting at 60, the loop reaches -1 after 61 seconds and then ends.
                while (codeRemainSecs >= 0) {
                    delay(1000)
                    codeRemainSecs--
                }
            }
        } else global.alert(resp.errData<CommonError>().msg)
    }

    /**
     * Any throw is logged and shown as an alert. operating is true only while block runs.
     */
    protected fun launchOperating(failure: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            operating = true
            try {
                block()
            } catch (e: Throwable) {
                Logger.e(tag, failure, e)
                global.alert(e.message)
            } finally {
                operating = false
            }
        }
    }
}
