/*
 * Draws the cabinet's profile card from a CabinetState. It shows a trial discount note when the
 * bot state reports one, and a guest warning with account-securing buttons when the account is a
 * guest. The two sheet and Telegram actions are handed back through the onOpenSheet callback and
 * the controller.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.CabinetState
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.Tone
import kotlinx.coroutines.launch

/**
 * Returns the holder's current long value at the moment of the call.
 */
private fun readyBodyLambda2(state: MutableLongState): Long {
    return state.longValue
}

/**
 * Card with the trial discount note and, for guest accounts, a warning with
 * buttons to set a password or link Telegram. Shows nothing when neither applies.
 */
@Composable
private fun ProfileCard(
    controller: GhostlyController,
    status: CabinetState,
    onOpenSheet: (CabSheet) -> Unit,
    modifier: Modifier,
) {
    val account = status.account
    val bot = status.botState
    // A discount exists only when bot state is present, discountLeft is positive and the highest
    // percent across all prices is above zero. For example, prices at 10% and 25% with
    // discountLeft 3600 give (25, 3600), while empty prices fall back to 0 and give null.
    val discount = bot?.takeIf { it.discountLeft > 0 }?.let { bs ->
        val percent = bs.prices.values.maxOfOrNull { it.percent } ?: 0
        if (percent <= 0) null else percent to bs.discountLeft
    }
    // Nothing is drawn at all when there is no discount and the account is missing or not a guest,
    // so the Tile never appears empty.
    if (discount == null && (account == null || !account.guest)) return
    Tile(modifier.fillMaxWidth().padding(bottom = 12.dp), 16.dp) {
        if (discount != null) {
            val (percent, left) = discount
            Note(
                tr(
                    "Скидка {0}% на тарифы после пробного периода. Осталось {1}",
                    percent,
                    Format.remaining(Cabinet.now() / 1000 + left, Cabinet.now())
                ),
                tone = Tone.OK, icon = Icons.Rounded.Redeem
            )
        }
        if (account != null && account.guest) {
            // The spacer is added only when both notes are shown, so a lone guest note gets no
            // leading gap.
            if (discount != null) Spacer(Modifier.height(12.dp))
            Note(
                tr("Аккаунт без пароля живёт только в этом приложении. Задайте логин и пароль или привяжите Telegram, чтобы не потерять подписку"),
                tone = Tone.WARN, icon = Icons.Rounded.WarningAmber
            )
            Spacer(Modifier.height(10.dp))
            // Both buttons take weight 1, so they split the row evenly, and a single button fills
            // the whole width.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SoftButton(
                    tr("Задать пароль"),
                    onClick = remember(onOpenSheet) { { onOpenSheet(CabSheet.Register) } },
                    icon = Icons.Rounded.Key,
                    modifier = Modifier.weight(1f),
                )
                // The Telegram button appears only with full access. Its coroutine scope belongs
                // to this composition, so any launched work is cancelled when the card leaves the
                // screen.
                if (status.fullAccess) {
                    val scope = rememberCoroutineScope()
                    SoftButton(
                        "Telegram",
                        onClick = remember(scope, controller) { { scope.launch { openTelegramLink(controller) } } },
                        icon = Icons.AutoMirrored.Rounded.Send,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
