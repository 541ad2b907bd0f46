/*
 * Switches between a login form and a four-step registration form inside one card, and every field
 * it shows belongs to AuthViewModel. vm.isLogin picks the form and vm.regStep picks the step, and
 * the same index also picks the card's description text. The screen only enables buttons and
 * forwards taps to view-model methods; step changes, code sending and requests happen there. A
 * captcha dialog is overlaid whenever the view model sets its flag.
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.AuthViewModel
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route
import world.hachimi.app.ui.auth.components.CaptchaDialog
import world.hachimi.app.ui.auth.components.FormCard
import world.hachimi.app.ui.insets.currentSafeAreaInsets
import world.hachimi.app.util.singleLined

/**
 * Login, or registering in steps: e-mail and code, password twice, nickname, then an intro that
 * may be skipped.
 */
@Composable
fun AuthScreen(vm: AuthViewModel = koinViewModel()) {
    // The effect is keyed on vm, so it restarts for a new view model and is disposed when the
    // screen leaves composition.
    DisposableEffect(vm) { AuthScreenDisposable(vm) }

    val global = koinInject<GlobalStore>()
    // The top padding keeps both the back button and the card below the top safe-area inset.
    Box(modifier = Modifier.fillMaxSize().padding(top = currentSafeAreaInsets().top)) {
        IconButton(
            onClick = { global.nav.back() },
            modifier = Modifier.padding(vertical = 24.dp, horizontal = 12.dp).align(Alignment.TopStart)
        ) {
            BackIcon.Content()
        }

        // The description list is indexed by regStep, so regStep must stay within 0 to 3 while
        // registering. Index 3 and the else branch of RegisterForm both stand for the intro step.
        FormCard(
            title = { Text(if (vm.isLogin) "登录" else "成为神人") },
            desc = {
                Text(
                    if (vm.isLogin) "使用邮箱和密码登录"
                    else listOf("填写邮箱并获取验证码", "设置密码", "起一个昵称", "介绍一下自己，也可以跳过")[vm.regStep]
                )
            },
            modifier = Modifier.padding(vertical = 24.dp, horizontal = 24.dp)
                .widthIn(max = 512.dp)
                .fillMaxWidth()
                .align(Alignment.Center)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                if (vm.isLogin) LoginForm(vm, global) else RegisterForm(vm)
            }
        }

        // It is drawn last in the Box so it sits above the card, and confirming hands control back
        // through captchaContinue.
        if (vm.showCaptchaDialog) {
            CaptchaDialog(onConfirm = { vm.captchaContinue() })
        }
    }
}

@Composable
private fun ColumnScope.LoginForm(vm: AuthViewModel, global: GlobalStore) {
    // This is recomputed on each recomposition and shared by the Done key and the login button.
    // Both therefore refuse blank fields and refuse to act while operating is true.
    val canLogin = vm.email.isNotBlank() && vm.password.isNotBlank() && !vm.operating
    InputField(vm.email, { vm.email = it }, { EmailLabel.Content() }, KeyboardType.Email)
    // Pressing Done on the password keyboard logs in, but only under the same condition that
    // enables the button.
    InputField(vm.password, { vm.password = it }, passwordLabel, KeyboardType.Password, ImeAction.Done) {
        if (canLogin) vm.login()
    }
    TextButton(onClick = { global.nav.push(Route.ForgetPassword) }, modifier = Modifier.align(Alignment.End)) {
        with(ForgotPasswordLabel) { Content() }
    }
    // The left button flips isLogin to show the registration form; nothing typed is cleared here.
    StepButtons({ with(CreateAccountLabel) { Content() } }, { vm.isLogin = false }) {
        Button(onClick = { vm.login() }, enabled = canLogin) { with(LoginButtonLabel) { Content() } }
    }
}

@Composable
private fun ColumnScope.RegisterForm(vm: AuthViewModel) {
    // Steps 0 to 2 each show one input screen, and any value of 3 or more shows the intro step.
    when (vm.regStep) {
        0 -> {
            InputField(vm.regEmail, { vm.regEmail = it }, { EmailLabel.Content() }, KeyboardType.Email)
            Column {
                InputField(vm.regCode, { vm.regCode = it }, { VerificationCodeLabel.Content() }, KeyboardType.Number)
                // A negative codeRemainSecs means no countdown is running. While a countdown runs,
                // for example at 42, the label shows the seconds left and the button stays
                // disabled.
                TextButton(
                    onClick = { vm.sendEmailCode() },
                    modifier = Modifier.align(Alignment.End).padding(top = 8.dp),
                    enabled = vm.codeRemainSecs < 0 && !vm.operating && vm.regEmail.isNotBlank()
                ) {
                    Text(if (vm.codeRemainSecs < 0) "发送验证码" else "${vm.codeRemainSecs} 秒后重新发送")
                }
            }
            StepButtons({ with(LoginTextButtonLabel) { Content() } }, { vm.isLogin = true }) {
                // This button checks only that the email and the code are non-blank.
                Button(
                    onClick = { vm.nextStep() },
                    enabled = vm.regEmail.isNotBlank() && vm.regCode.isNotBlank()
                ) { with(NextButtonLabel) { Content() } }
            }
        }
        1 -> {
            InputField(vm.regPassword, { vm.regPassword = it }, passwordLabel, KeyboardType.Password)
            InputField(vm.regPasswordRepeat, { vm.regPasswordRepeat = it }, { ConfirmPasswordLabel.Content() }, KeyboardType.Password)
            StepButtons(previousStepLabel, { vm.previousStep() }) {
                // The two entries are compared exactly as typed, so the button stays disabled
                // until they are equal and non-blank.
                Button(
                    onClick = { vm.nextStep() },
                    enabled = vm.regPassword.isNotBlank() && vm.regPassword == vm.regPasswordRepeat
                ) { with(NextButtonLabelSecond) { Content() } }
            }
        }
        2 -> {
            InputField(vm.regName, { vm.regName = it }, { NicknameLabel.Content() }, KeyboardType.Text)
            StepButtons(previousStepLabel, { vm.previousStep() }) {
                // Registration itself is sent at step 2, before the intro, and the button is
                // blocked while operating is true.
                Button(onClick = { vm.register() }, enabled = vm.regName.isNotBlank() && !vm.operating, content = confirmLabel)
            }
        }
        else -> {
            // This is a plain TextField rather than InputField, so the intro may span several
            // lines and skips the single-line filter.
            TextField(
                value = vm.regIntro,
                onValueChange = { vm.regIntro = it },
                modifier = Modifier.fillMaxWidth(),
                label = introLabel,
                minLines = 3
            )
            // Skipping needs no input, while submitting needs a non-blank intro and no request in
            // flight.
            StepButtons(skipLabel, { vm.skipIntro() }) {
                Button(
                    onClick = { vm.submitIntro() },
                    enabled = vm.regIntro.isNotBlank() && !vm.operating
                ) { with(DoneButtonLabel) { Content() } }
            }
        }
    }
}

/** A text button on the left (back, switch form or skip) and the step's main button on the right. */
@Composable
private fun StepButtons(
    leftLabel: @Composable RowScope.() -> Unit,
    onLeft: () -> Unit,
    right: @Composable () -> Unit,
) {
    // The weighted Spacer takes all the free width, which pushes the right button to the far end.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onLeft, content = leftLabel)
        Spacer(Modifier.weight(1f))
        right()
    }
}

@Composable
private fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    keyboardType: KeyboardType,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    // Every edit passes through singleLined before it reaches the caller, and the Password
    // keyboard type also masks the text. onDone fires only on the Done action, so fields left on
    // the default Next never call it.
    TextField(
        value = value,
        onValueChange = { onValueChange(it.singleLined()) },
        modifier = Modifier.fillMaxWidth(),
        label = label,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation()
        else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(imeAction = imeAction, keyboardType = keyboardType),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true
    )
}
