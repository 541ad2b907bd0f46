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
import world.hachimi.app.api.module.UserModule
import world.hachimi.app.getPlatform
import world.hachimi.app.logging.Logger
import world.hachimi.app.storage.MyDataStore

/**
 * Login and the register steps (0 e-mail and code, 1 password, 2 nickname, 3 intro). Login and
 * sending a code first pass the captcha step: its page is opened in the browser and the dialog's
 * confirm goes on with the captcha key.
 */
class AuthViewModel(
    private val api: ApiClient,
    private val dataStore: MyDataStore,
    private val global: GlobalStore,
) : ViewModel() {
    var isLogin by mutableStateOf(true)
    var operating by mutableStateOf(false)
        private set
    var email by mutableStateOf("")
    var password by mutableStateOf("")

    var regStep by mutableIntStateOf(0)
        private set
    var regEmail by mutableStateOf("")
    var regCode by mutableStateOf("")
    var regPassword by mutableStateOf("")
    var regPasswordRepeat by mutableStateOf("")
    var regName by mutableStateOf("")
    var regIntro by mutableStateOf("")
    /** Seconds until a new code may be sent; below zero once it may. */
    var codeRemainSecs by mutableIntStateOf(-1)
        private set

    var showCaptchaDialog by mutableStateOf(false)
        private set
    private var captchaKey: String? = null
    private var captchaAction: (suspend (String) -> Unit)? = null
    private var countdownJob: Job? = null

    fun unmount() {
        password = ""
        regPassword = ""
        regPasswordRepeat = ""
        regStep = 0
        isLogin = true
        showCaptchaDialog = false
        captchaAction = null
    }

    fun login() = withCaptcha { key ->
        val resp = api.authModule.login(AuthModule.LoginReq(email, password, key))
        if (resp.ok) {
            val data = resp.okData<AuthModule.LoginResp>()
            global.setLoginUser(data.uid, data.username, data.avatarUrl, data.accessToken, data.refreshToken)
            global.nav.back()
        } else global.alert(resp.errData<CommonError>().msg)
    }

    fun sendEmailCode() = withCaptcha { key ->
        val resp = api.authModule.sendEmailCode(AuthModule.SendEmailCodeReq(regEmail, key))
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

    fun nextStep() {
        regStep++
    }

    fun previousStep() {
        regStep--
    }

    fun register() = launchOperating("Failed to register") {
        val resp = api.authModule.register(AuthModule.RegisterReq(regEmail, regPassword, regCode, regName))
        if (resp.ok) {
            val data = resp.okData<AuthModule.RegisterResp>()
            global.setLoginUser(data.uid, data.username, null, data.accessToken, data.refreshToken)
            regStep = 3
        } else global.alert(resp.errData<CommonError>().msg)
    }

    /** Saves the intro as the new user's bio, then leaves the screen. */
    fun submitIntro() = launchOperating("Failed to save intro") {
        val resp = api.userModule.updateProfile(UserModule.UpdateProfileReq(bio = regIntro))
        if (resp.ok) global.nav.back() else global.alert(resp.errData<CommonError>().msg)
    }

    fun skipIntro() {
        global.nav.back()
    }

    fun captchaContinue() {
        showCaptchaDialog = false
        val key = captchaKey ?: return
        val action = captchaAction ?: return
        captchaKey = null
        captchaAction = null
        launchOperating("Request failed") { action(key) }
    }

    private fun withCaptcha(action: suspend (String) -> Unit) = launchOperating("Failed to generate captcha") {
        val resp = api.authModule.generateCaptcha()
        if (resp.ok) {
            val data = resp.okData<AuthModule.GenerateCaptchaResp>()
            captchaKey = data.captchaKey
            captchaAction = action
            getPlatform().openUrl(data.url)
            showCaptchaDialog = true
        } else global.alert(resp.errData<CommonError>().msg)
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
        private const val TAG = "AuthViewModel"
    }
}
