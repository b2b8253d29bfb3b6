/*
 * Renders the signed-out account screen and picks one of three mutually exclusive layouts from the
 * cabinet's observed state: a pending Telegram confirmation with a countdown, a two-factor code
 * entry once a ticket exists, or the normal sign-in choices. The Telegram wait takes precedence
 * over the ticket, and either one ends the function early so nothing below it is drawn. SignInBody
 * owns whether the password form is open and whether it is in register mode, and passes that mode
 * down to PasswordForm, which keeps its own field text and error and calls the cabinet to submit.
 * The cabinet's busy value is shared by all actions: while it is non-null the submit and trial
 * buttons are disabled, and its exact value picks which button shows a progress label.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.CabinetUi
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Spinner
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.Tone
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sign-in: Telegram, a two-factor code, or login and password. Users without
 * a subscription also get a trial and the plan picker.
 */
@Composable
internal fun SignInBody(controller: GhostlyController, u: CabinetUi.SignedOut, open: (CabSheet) -> Unit) {
    val cabinet = controller.cabinet
    // These flows drive the layout choice below: a non-null telegram means a confirmation is
    // pending, a non-null ticket means the password step needs a second factor, and busy names the
    // running action or is null when idle.
    val telegram by cabinet.telegram.collectAsState()
    val ticket by cabinet.ticket.collectAsState()
    val busy by cabinet.busy.collectAsState()
    val scope = rememberCoroutineScope()
    // A non-null profile changes the headings, hides the trial and plan section, and makes the
    // subscription sign-in button possible.
    val haveGhostly = controller.ghostlyProfile() != null
    // Both flags live here rather than in PasswordForm so the toggle button below can open the
    // form and reset register mode; PasswordForm reports mode changes back through its callback.
    var showLogin by remember { mutableStateOf(false) }
    var register by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (haveGhostly) tr("Ваш аккаунт Ghostly") else tr("Ghostly без браузера"),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (haveGhostly) tr("Продление, баланс, устройства и трафик прямо в приложении")
            else tr("Войдите или оформите подписку: оплата картой или СБП, VPN подключится сам"),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
    // Why sign-in is being asked for.
    Cabinet.reasonText(u.why, u.bot)?.let { reason ->
        Spacer(Modifier.height(16.dp))
        Note(reason, Tone.ACCENT, icon = Icons.Rounded.Info)
    }
    Spacer(Modifier.height(18.dp))

    // Telegram login in progress: wait for the bot's confirmation.
    val wait = telegram
    if (wait != null) {
        Tile(Modifier.fillMaxWidth()) {
            // Keyed on startedAt, so a new login attempt restarts the countdown from the login's
            // ttl in seconds instead of keeping the old remaining value.
            var left by remember(wait.startedAt) { mutableLongStateOf(wait.login.ttl) }
            // Decrements once per second and stops at zero; the effect is cancelled and relaunched
            // when startedAt changes. It only updates the label, and nothing here cancels the
            // login when it reaches zero.
            LaunchedEffect(wait.startedAt) {
                while (left > 0) { delay(1_000); left -= 1 }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spinner(Ghost.colors.accent, Modifier.size(22.dp))
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(tr("Подтвердите вход в Telegram"), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(2.dp))
                    // Splits the remaining seconds into minutes and zero-padded seconds: with 125
                    // left this shows 2:05, with 9 left it shows 0:09.
                    Text(
                        tr(
                            "Бот @{0} пришлёт кнопку «Войти». Ссылка действует ещё {1}:{2}",
                            wait.login.bot, left / 60, (left % 60).toString().padStart(2, '0'),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SoftButton(text = tr("Отмена"), onClick = { cabinet.cancelTelegram() },
                    modifier = Modifier.weight(1f))
                AccentButton(text = tr("Открыть Telegram"),
                    onClick = { cabinet.openTelegram() },
                    modifier = Modifier.weight(1f), icon = Icons.AutoMirrored.Rounded.Send)
            }
        }
        // Returning early keeps the code form and the sign-in buttons off screen while a Telegram
        // confirmation is pending.
        return
    }

    // Two-factor code after the password step.
    if (ticket != null) {
        // Remembered inside the ticket branch, so the typed code and its error are dropped when
        // the branch leaves composition and a later ticket starts with an empty field.
        var code by remember { mutableStateOf("") }
        var codeError by remember { mutableStateOf<String?>(null) }
        Tile(Modifier.fillMaxWidth()) {
            Text(tr("Код двухэтапной защиты"), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(tr("6 цифр из приложения-аутентификатора или резервный код"),
                style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(14.dp))
            // totp returns an error message or null; assigning it to codeError shows the message
            // under the field or clears it. The button's guard is repeated here because the
            // keyboard Done action calls submit directly.
            val submit = {
                if (code.length >= 6 && busy == null) scope.launch { codeError = cabinet.totp(code) }
                Unit
            }
            // Input is capped at 12 characters, and any earlier error is cleared as soon as the
            // user edits.
            Field(
                value = code,
                onValueChange = { code = it.take(12); codeError = null },
                label = tr("Код"), keyboardType = KeyboardType.Number,
                error = codeError,
                imeAction = ImeAction.Done, onDone = { submit() },
            )
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SoftButton(tr("Назад"), { cabinet.cancelTicket() }, Modifier.weight(1f))
                // Enabled from 6 characters and only while no action is busy; the label switches
                // to a progress text only when the running action is the login.
                AccentButton(
                    if (busy == "login") tr("Проверяю…") else tr("Войти"),
                    onClick = { submit() },
                    modifier = Modifier.weight(1f),
                    enabled = code.length >= 6 && busy == null,
                )
            }
        }
        // Stops here so the normal sign-in buttons and the password form stay hidden until the
        // ticket becomes null again.
        return
    }

    Column(horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        AccentButton(
            text = tr("Войти через Telegram"),
            onClick = { controller.haptic(); cabinet.telegram() },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.AutoMirrored.Rounded.Send,
        )
        // Toggles the password form and always resets to sign-in mode, so reopening the form never
        // lands on registration.
        SoftButton(
            text = tr("Войти по логину и паролю"),
            onClick = { showLogin = !showLogin; register = false },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.Key,
        )
        // Offered only when a profile exists and either a reason for sign-in was given or the
        // API's automatic sign-in is off; the label switches while the busy value is auto.
        if (haveGhostly && (u.why != null || !cabinet.api.autoSignIn)) {
            SoftButton(
                text = if (busy == "auto") tr("Проверяю подписку…") else tr("Войти с подпиской этого устройства"),
                onClick = { controller.haptic(); cabinet.signInWithSubscription() },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.VpnKey,
            )
        }
    }

    // Password & register: switch with an animated expansion.
    AnimatedVisibility(
        visible = showLogin,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) { PasswordForm(controller, register = register) { register = it } }

    // No subscription yet: trial and plan picker.
    val anon = u.anon
    // Shown only without a profile and when the signed-out state carries anon data; the trial
    // button additionally depends on anon.trial.
    if (!haveGhostly && anon != null) {
        Spacer(Modifier.height(24.dp))
        Text(tr("Ещё нет подписки?"), Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (anon.trial) {
                // Disabled while any action is busy; the label changes only when the busy action
                // is the trial.
                AccentButton(
                    if (busy == "trial") tr("Включаю…") else tr("3 дня бесплатно"),
                    onClick = { scope.launch { cabinet.trial() } },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Redeem,
                    enabled = busy == null,
                )
            }
            SoftButton(tr("Выбрать тариф"), { open(CabSheet.Renew(null)) }, Modifier.fillMaxWidth(),
                Icons.Rounded.CalendarMonth, Ghost.colors.accent)
        }
        Spacer(Modifier.height(10.dp))
        Text(tr("Аккаунт создастся сам при покупке. Потом можно задать пароль или привязать Telegram"),
            Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Keeps login, password and error locally, while register mode is owned by the caller and changed
 * only through onRegister. Sign-in and registration go through cabinet.login and cabinet.register,
 * picked by the register flag, and the returned message becomes the error under the password field.
 */
@Composable
private fun PasswordForm(controller: GhostlyController, register: Boolean, onRegister: (Boolean) -> Unit) {
    val cabinet = controller.cabinet
    val busy by cabinet.busy.collectAsState()
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // Login needs at least 3 characters after trimming and the password at least 8 in register
    // mode or 1 when signing in; for example "ab " trims to 2 and keeps the button disabled, and a
    // 7-character password blocks registration but allows sign-in.
    val canGo = login.trim().length >= 3 && password.length >= if (register) 8 else 1
    // The same guard as the button is repeated here because the keyboard Done action calls submit
    // directly. The trailing Unit makes the lambda return Unit, so the if needs no else branch and
    // the launched job is discarded.
    val submit = {
        if (canGo && busy == null) scope.launch { err = if (register) cabinet.register(login, password) else cabinet.login(login, password) }
        Unit
    }
    Tile(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(if (register) tr("Новый аккаунт") else tr("Вход по логину"),
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(14.dp))
        // Login is capped at 32 characters, matching the register hint's upper bound; any edit
        // clears the error.
        Field(value = login, onValueChange = { login = it.take(32); err = null },
            label = tr("Логин"), hint = if (register) tr("латиница, 3–32 символа") else null)
        Spacer(Modifier.height(12.dp))
        // Password is capped at 200 characters, and the error from the last submit is shown on
        // this field.
        Field(value = password, onValueChange = { password = it.take(200); err = null },
            label = tr("Пароль"), secret = true,
            error = err,
            hint = if (register) tr("Не короче 8 символов") else null,
            imeAction = ImeAction.Done, onDone = { submit() })
        Spacer(Modifier.height(16.dp))
        AccentButton(
            if (busy == "login") tr("Секунду…") else if (register) tr("Создать аккаунт") else tr("Войти"),
            { submit() }, modifier = Modifier.fillMaxWidth(),
            icon = Icons.AutoMirrored.Rounded.Login, enabled = canGo && busy == null,
        )
        Spacer(Modifier.height(10.dp))
        // Flipping the mode also clears the error, so a message from the previous mode is not
        // carried over.
        Text(
            if (register) tr("Уже есть аккаунт? Войти") else tr("Нет аккаунта? Зарегистрироваться"),
            color = Ghost.colors.accent, style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(8.dp)).hoverSound()
                .clickable { onRegister(!register); err = null }
                .padding(8.dp),
        )
        // The forgot-password help appears only in sign-in mode; register mode shows the terms
        // text instead.
        if (!register) {
            // Remembered inside this branch, so switching to register mode and back starts with
            // the reset panel closed.
            var reset by remember { mutableStateOf(false) }
            Text(tr("Забыли пароль?"), color = Ghost.colors.accent,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(8.dp)).hoverSound().clickable { reset = !reset }
                    .padding(6.dp))
            AnimatedVisibility(reset,
                enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
                Column(Modifier.padding(top = 6.dp), horizontalAlignment = Alignment.Start) {
                    Note(tr("Если к аккаунту привязан Telegram, войдите через Telegram — пароль не нужен. Или бот пришлёт новый пароль. Telegram не привязан — напишите в поддержку"),
                        Tone.ACCENT, icon = Icons.Rounded.Info)
                    Spacer(Modifier.height(10.dp))
                    // Opens a fixed bot link through the platform; nothing in this form waits for
                    // or checks the result.
                    SoftButton(tr("Новый пароль в Telegram"),
                        { controller.platform.openUrl("https://t.me/example_bot?start=password") },
                        icon = Icons.AutoMirrored.Rounded.Send, modifier = Modifier.fillMaxWidth())
                }
            }
        } else {
            // Offer and terms, no checkboxes.
            Text(tr("Создавая аккаунт, вы принимаете оферту и условия сервиса и соглашаетесь на обработку персональных данных"),
                style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(4.dp))
            // Opens the documents page through the platform's URL handler.
            Text(tr("Открыть документы"), color = Ghost.colors.accent,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(8.dp)).hoverSound()
                    .clickable { controller.platform.openUrl("https://ghostly.example/docs/oferta") }
                    .padding(6.dp))
        }
    }
}
