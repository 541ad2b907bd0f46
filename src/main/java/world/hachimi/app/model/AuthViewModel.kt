/*
 * Drives the login and registration screens on top of CaptchaViewModel's captcha step and
 * operating flag. Login and sending a registration code first fetch a captcha and run only once
 * its dialog is confirmed. register itself needs the e-mail code, not a captcha. A successful
 * login or register hands the user and tokens to GlobalStore, which makes them current and saves
 * them.
 */
package world.hachimi.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.AuthModule
import world.hachimi.app.api.module.UserModule
import world.hachimi.app.storage.MyDataStore

/**
 * Login and the register steps (0 e-mail and code, 1 password, 2 nickname, 3 intro). Login and
 * sending a code first pass the captcha step.
 */
class AuthViewModel(
    api: ApiClient,
    private val dataStore: MyDataStore,
    global: GlobalStore,
) : CaptchaViewModel(api, global, "AuthViewModel") {
    var isLogin by mutableStateOf(true)
    var email by mutableStateOf("")
    var password by mutableStateOf("")

    /**
     * nextStep and previousStep add or subtract one with no limit, so the screen keeps it within 0
     * to 3.
     */
    var regStep by mutableIntStateOf(0)
        private set
    var regEmail by mutableStateOf("")
    var regCode by mutableStateOf("")
    var regPassword by mutableStateOf("")
    var regPasswordRepeat by mutableStateOf("")
    var regName by mutableStateOf("")
    var regIntro by mutableStateOf("")

    /**
     * Clears the passwords but keeps the e-mails, name, code and intro. It returns to the login
     * tab at step 0 and drops any pending captcha key, so a later confirm cannot run an old
     * action.
     */
    fun unmount() {
        password = ""
        regPassword = ""
        regPasswordRepeat = ""
        regStep = 0
        isLogin = true
        closeCaptcha()
    }

    /**
     * The failure text is logged only if the action throws; a server error is shown from its
     * CommonError message.
     */
    fun login() = withCaptcha("Request failed") { key ->
        val resp = api.authModule.login(AuthModule.LoginReq(email, password, key))
        if (resp.ok) {
            val data = resp.okData<AuthModule.LoginResp>()
            // Sets the user before going back, so the screen returned to already sees isLoggedIn.
            global.setLoginUser(data.uid, data.username, data.avatarUrl, data.accessToken, data.refreshToken)
            global.nav.back()
        } else global.alert(resp.errData<CommonError>().msg)
    }

    fun sendEmailCode() = withCaptcha("Request failed") { sendCode(regEmail, it) }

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
            // The avatar is null because RegisterResp carries none.
            global.setLoginUser(data.uid, data.username, null, data.accessToken, data.refreshToken)
            // Goes to the intro step. The tokens set just above let submitIntro update this new
            // user's profile.
            regStep = 3
        } else global.alert(resp.errData<CommonError>().msg)
    }

    /** Saves the intro as the new user's bio, then leaves the screen. */
    fun submitIntro() = launchOperating("Failed to save intro") {
        // Only bio is set, so the username just registered stays as it is.
        val resp = api.userModule.updateProfile(UserModule.UpdateProfileReq(bio = regIntro))
        if (resp.ok) global.nav.back() else global.alert(resp.errData<CommonError>().msg)
    }

    /**
     * Leaves without saving the intro; the account and the sign-in from register stay.
     */
    fun skipIntro() {
        global.nav.back()
    }
}
