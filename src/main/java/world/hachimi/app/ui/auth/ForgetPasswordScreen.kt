/*
 * Shows a password-reset form that writes the email, the new password typed twice and the emailed
 * verification code straight into ForgetPasswordViewModel fields, and reads its operating flag,
 * countdown and dialog flags back to drive what is enabled and shown. vm.mounted runs when the
 * screen enters composition and vm.dispose when it leaves. Submitting and requesting a code go
 * through the view model. Its showSuccessDialog and showCaptchaDialog flags decide which dialog
 * appears. Both back controls call global.nav.back().
 */
package world.hachimi.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.ForgetPasswordViewModel
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.ui.auth.components.CaptchaDialog
import world.hachimi.app.ui.auth.components.FormCard
import world.hachimi.app.ui.insets.currentSafeAreaInsets
import world.hachimi.app.ui.theme.PreviewTheme
import world.hachimi.app.util.singleLined

@Composable
fun ForgetPasswordScreen(vm: ForgetPasswordViewModel = koinViewModel()) {
  // Keyed on vm, so each mounted call is paired with one dispose, either when the screen leaves
  // composition or before the effect re-runs for a different view model instance.
  DisposableEffect(vm) {
    vm.mounted()
    onDispose { vm.dispose() }
  }

  // GlobalStore is used here only for back navigation.
  val global = koinInject<GlobalStore>()
  // The top safe-area inset is added as padding so the back button and card are not drawn under
  // the status bar.
  Box(modifier = Modifier.fillMaxSize().padding(top = currentSafeAreaInsets().top)) {
    IconButton(
      onClick = { global.nav.back() },
      modifier = Modifier.padding(vertical = 24.dp, horizontal = 12.dp).align(Alignment.TopStart)
    ) {
      BackIcon.Content()
    }

    // The card fills narrow screens but stops growing at 512dp, and it stays centred on wide ones.
    FormCard(
      title = { FormTitle() },
      desc = { FormSubtitle() },
      modifier =
        Modifier.padding(vertical = 24.dp, horizontal = 24.dp)
          .widthIn(max = 512.dp)
          .fillMaxWidth()
          .align(Alignment.Center)
    ) {
      Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // Every field passes input through singleLined before storing it, so pasted multi-line
        // text is not stored as typed.
        TextField(
          value = vm.email,
          onValueChange = { vm.email = singleLined(it) },
          modifier = Modifier.fillMaxWidth(),
          label = { EmailLabel.Content() },
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, keyboardType = KeyboardType.Email),
          singleLine = true
        )

        TextField(
          value = vm.password,
          onValueChange = { vm.password = singleLined(it) },
          modifier = Modifier.fillMaxWidth(),
          label = { passwordLabel() },
          visualTransformation = PasswordVisualTransformation(),
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, keyboardType = KeyboardType.Password),
          singleLine = true
        )

        TextField(
          value = vm.passwordRepeat,
          onValueChange = { vm.passwordRepeat = singleLined(it) },
          modifier = Modifier.fillMaxWidth(),
          label = { repeatPasswordLabel() },
          visualTransformation = PasswordVisualTransformation(),
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, keyboardType = KeyboardType.Password),
          singleLine = true
        )

        // isBlank rejects whitespace-only input, but the password match is exact. For example,
        // email "a@b", password "x", repeat "x" and code "1" gives true, while a repeat of "x "
        // gives false.
        val canSubmit by remember {
          derivedStateOf {
            !vm.email.isBlank() && !vm.password.isBlank() && vm.password == vm.passwordRepeat && !vm.verifyCode.isBlank()
          }
        }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          // A new code may be requested once the countdown has run out
          val codeExpired by remember {
            // Only a negative count enables sending. At 5 the button shows the countdown, at 0 it
            // is still disabled and shows 0, and at -1 it becomes active.
            derivedStateOf { vm.codeRemainSecs < 0 }
          }

          TextField(
            value = vm.verifyCode,
            onValueChange = { vm.verifyCode = singleLined(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { VerificationCodeLabel.Content() },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done, keyboardType = KeyboardType.Number),
            keyboardActions = KeyboardActions(
              onDone = {
                if (canSubmit && !vm.operating) vm.submit()
              }
            ),
            singleLine = true
          )

          // A code can be requested only after the countdown has expired, no operation is running
          // and an email has been entered.
          TextButton(
            onClick = { vm.sendVerifyCode() },
            modifier = Modifier.align(Alignment.End).padding(top = 8.dp),
            enabled = codeExpired && !vm.operating && !vm.email.isBlank()
          ) {
            SendCodeLabel(vm, codeExpired)
          }
        }

        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top
        ) {
          TextButton(onClick = { global.nav.back() }, modifier = Modifier) { BackText() }
          // The weighted spacer takes all the free width, pushing the fixed 110dp submit button to
          // the right edge.
          Spacer(Modifier.weight(1f))
          Button(
            onClick = { vm.submit() },
            Modifier.width(110.dp),
            enabled = canSubmit && !vm.operating
          ) {
            SubmitText()
          }
        }
      }

      // Dismissing the dialog and pressing its button both call closeDialog, so either path clears
      // the same flag.
      if (vm.showSuccessDialog) {
        AlertDialog(
          onDismissRequest = { vm.closeDialog() },
          confirmButton = {
            TextButton(onClick = { vm.closeDialog() }) {
              ConfirmText()
            }
          },
          title = { DialogTitle() },
          text = { DialogText() }
        )
      }

      if (vm.showCaptchaDialog) {
        // Confirming the captcha dialog calls captchaContinue, which goes on with the pending step.
        CaptchaDialog(onConfirm = { vm.captchaContinue() })
      }
    }
  }
}

@Composable
private fun Preview() {
  // The preview content comes from forgetPasswordPreview, drawn inside PreviewTheme with a
  // background.
  PreviewTheme(background = true) { forgetPasswordPreview() }
}

@Composable
private fun FormTitle() = Text("重置密码")

@Composable
private fun FormSubtitle() = Text("通过邮箱验证码设置新密码")

@Composable
private fun SendCodeLabel(vm: ForgetPasswordViewModel, codeExpired: Boolean) =
  Text(if (codeExpired) "发送验证码" else "${vm.codeRemainSecs} 秒后重新发送")

@Composable
private fun BackText() = Text("返回")

@Composable
private fun SubmitText() = Text("提交")

@Composable
private fun ConfirmText() = Text("确定")

@Composable
private fun DialogTitle() = Text("重置成功")

@Composable
private fun DialogText() = Text("密码已重置，请使用新密码登录")
