/*
 * Builds the account section of the cabinet screen in Compose, plus a two-tap logout helper and an
 * animated banner for pending payments. The account rows that appear depend on the linked Telegram
 * account, guest status, login and the cabinet's full-access flag. Each row's click either opens a
 * sheet through the openSheet callback, calls the controller directly, or launches the account
 * action as a coroutine in the caller's scope. The logout helper keeps its armed state in a
 * boolean state owned by the caller.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Account
import app.ghostly.core.account.CabinetState
import app.ghostly.i18n.tr
import app.ghostly.ui.components.SettingRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver lets the rows stack inside the caller's Column. The sessions,
 * transfer-code and site rows always appear; the Telegram and key rows are conditional.
 */
@Composable
private fun ColumnScope.accountBlockContent(
    account: Account?,
    state: CabinetState,
    scope: CoroutineScope,
    controller: GhostlyController,
    openSheet: (CabSheet) -> Unit,
) {
    val fullAccess = state.fullAccess
    // A null account with full access also gets the pairing row. With no Telegram link and no full
    // access, no Telegram row is shown.
    if (account?.tg == null && fullAccess) {
        // Keying remember on scope and controller keeps the same click lambda across
        // recompositions and replaces it only when one of them changes.
        val pairTg = remember(scope, controller) { { launchAccountAction(scope, controller) } }
        SettingRow(
            title = tr("Привязать Telegram"),
            subtitle = tr("Вход в одно касание и общий баланс с ботом"),
            icon = Icons.AutoMirrored.Rounded.Send,
            onClick = pairTg,
            trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
        )
    } else if (account?.tg != null) {
        SettingRow(
            title = "Telegram",
            subtitle = account.tg.username?.let { "@$it" } ?: tr("привязан"),
            icon = Icons.AutoMirrored.Rounded.Send,
        )
    }
    // A guest always gets the register row whatever fullAccess is, and because of the else-if
    // never also gets the password row. The password row needs a non-guest account with full
    // access and a login.
    if (account != null && account.guest) {
        val setLogin = remember(openSheet) { { openSheet(CabSheet.Register) } }
        SettingRow(
            title = tr("Задать логин и пароль"),
            subtitle = tr("Чтобы входить с любого устройства"),
            icon = Icons.Rounded.Key,
            onClick = setLogin,
            trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
        )
    } else if (fullAccess && account?.login != null) {
        val changePassword = remember(openSheet) { { openSheet(CabSheet.Password) } }
        SettingRow(
            title = tr("Пароль"),
            subtitle = tr("Сменить пароль"),
            icon = Icons.Rounded.Key,
            onClick = changePassword,
            trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
        )
    }
    val openSessions = remember(openSheet) { { openSheet(CabSheet.Sessions) } }
    SettingRow(
        title = tr("Сессии"),
        subtitle = tr("Где открыт аккаунт: {0}", state.sessions.size),
        icon = Icons.Rounded.History,
        onClick = openSessions,
        trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
    )
    val openClaim = remember(openSheet) { { openSheet(CabSheet.ClaimTransfer) } }
    SettingRow(
        title = tr("Получить подписку по коду"),
        subtitle = tr("Код передачи от другого аккаунта"),
        icon = Icons.Rounded.SwapHoriz,
        onClick = openClaim,
        trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
    )
    val openSite = remember(controller) { { controller.openAccountOnSite() } }
    SettingRow(
        title = tr("Кабинет на сайте"),
        subtitle = tr("Двухэтапная защита и всё остальное"),
        icon = Icons.Rounded.Language,
        onClick = openSite,
        trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
    )
}

/**
 * The returned Job is discarded, so the action is cancelled only together with the given scope.
 */
private fun launchAccountAction(scope: CoroutineScope, controller: GhostlyController) {
    scope.launch { controller.cabinet.accountAction() }
}

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

// First tap arms the confirmation, second tap logs out.
private fun toggleFlagOrLogout(controller: GhostlyController, state: MutableState<Boolean>) {
    // The flag is cleared before logout, so any later logout needs two fresh taps.
    if (!isFlagSet(state)) setFlag(state, true) else { setFlag(state, false); controller.cabinet.logout() }
}

// Shown while a payment is pending; slides and fades in and out.
@Composable
private fun PaymentBanner(controller: GhostlyController, modifier: Modifier) {
    val payment by controller.cabinet.payment.collectAsState()
    // AnimatedVisibility keeps the content composed while the exit animation runs. The content
    // lambda can therefore be called with payment already null.
    val pending = payment != null
    // Passing the full height as the offset makes the banner slide in from just below its own
    // bounds; the exit slides the same way out.
    val paymentBannerEnter = slideInVertically { it } + fadeIn(initialAlpha = 0f)
    val paymentBannerExit = slideOutVertically { it } + fadeOut(targetAlpha = 0f)
    AnimatedVisibility(
        visible = pending,
        modifier = modifier,
        enter = paymentBannerEnter,
        exit = paymentBannerExit,
        content = { paymentBannerContent(payment, controller) },
    )
}
