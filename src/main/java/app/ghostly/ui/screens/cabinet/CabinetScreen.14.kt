/*
 * Formats how long ago a timestamp was and draws the account security block with a two-tap
 * sign-out. agoText turns epoch seconds into a relative label, while AccountBlock reads a
 * CabinetState and calls the controller's logout only on a second tap.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.CabinetState
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.components.BlockTitle
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tile
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.delay

/**
 * Zero or negative sec means there is no timestamp and yields an empty string.
 */
internal fun agoText(sec: Long): String {
    if (sec <= 0) return ""
    // Cabinet.now() is divided by 1000 to compare in seconds, and the difference is clamped so a
    // future timestamp still reads as just now.
    val d = (Cabinet.now() / 1000 - sec).coerceAtLeast(0)
    return when {
        d < 90 -> tr("только что")
        // Integer division floors, so d = 150 gives 2 minutes.
        d < 3600 -> tr("{0} мин назад", d / 60)
        d < 86400 -> tr("{0} ч назад", d / 3600)
        else -> Format.date(sec, 180)
    }
}

// ===== account: summary + sign-out =====

@Composable
private fun AccountBlock(controller: GhostlyController, state: CabinetState, open: (CabSheet) -> Unit) {
    val scope = rememberCoroutineScope()
    val acc = state.account
    BlockTitle(tr("Безопасность"))

    Tile(Modifier.fillMaxWidth(), pad = 10.dp) {

    }

    // Shown when the session was not opened by a normal login, explaining why some security
    // features are unavailable.
    if (!state.fullAccess) {
        Spacer(Modifier.height(10.dp))
        Note(
            tr(
                "Приложение вошло в аккаунт само. Пароль, двухэтапная защита и передача подписки " +
                    "доступны после обычного входа: через Telegram или по логину",
            ),
        )
    }

    Spacer(Modifier.height(14.dp))
    // Sign-out is gated by a double tap. A single tap arms it (label changes), a second one fires.
    val arm = remember { mutableStateOf(false) }
    // An armed button falls back to its idle state after 4 seconds.
    LaunchedEffect(arm.value) {
        // Keyed on arm.value, so a second tap that disarms cancels the pending reset.
        if (arm.value) { delay(4_000); arm.value = false }
    }
    SoftButton(
        text = when {
            // Guest accounts get a stronger warning, since there is no password to sign back in
            // with.
            arm.value && acc != null && acc.guest -> tr("Точно? Без пароля в этот аккаунт не вернуться")
            arm.value -> tr("Нажмите ещё раз, чтобы выйти")
            else -> tr("Выйти из аккаунта")
        },
        onClick = remember(controller) {
            {
                // The lambda reads arm.value at click time, so remembering it per controller still
                // sees the current state.
                if (arm.value) {
                    arm.value = false
                    controller.logout()
                } else {
                    arm.value = true
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.AutoMirrored.Rounded.Logout,
        color = if (arm.value) Ghost.colors.bad else Ghost.colors.ink2,
    )
}
