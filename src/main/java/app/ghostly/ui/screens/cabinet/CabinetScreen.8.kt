/*
 * Renders the subscription section of the cabinet screen, showing either an empty-state tile or
 * one card per subscription. Sheet requests are passed up through onOpen, while trial creation and
 * order opening run as coroutines on the controller.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Order
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.BlockTitle
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.appear
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the action for an order from the open-orders list in the given scope.
private fun openOrdersJob(scope: CoroutineScope, controller: GhostlyController, order: Order, restore: Boolean) {
    // The coroutine is fire-and-forget: the function returns at once and drops the Job, so the
    // work can only be cancelled by cancelling the scope.
    scope.launch { controller.openOrder(order, restoreAccessKey = restore) }
}

/**
 * Takes now from the caller and passes it to every card, so all cards work from the same
 * timestamp.
 */
@Composable
private fun SubsBlock(
    controller: GhostlyController,
    state: CabinetState,
    subs: List<CabinetSub>,
    now: Long,
    onOpen: (CabSheet) -> Unit,
) {
    // The plural title appears only for two or more subscriptions, so an empty list gets the
    // singular title.
    BlockTitle(if (subs.size > 1) tr("Подписки") else tr("Подписка"))
    if (subs.isEmpty()) {
        Tile(Modifier.fillMaxWidth().appear(1)) {
            Text(tr("Подписки пока нет"), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(tr("Оформите тариф: оплата картой или СБП, подписка сразу появится в приложении"), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(14.dp))
            // Renew(null) opens the tariff sheet without a subscription attached, since none
            // exists yet.
            AccentButton(tr("Выбрать тариф"), { onOpen(CabSheet.Renew(null)) }, Modifier.fillMaxWidth(), Icons.Rounded.CalendarMonth)
            if (state.trial) {
                Spacer(Modifier.height(10.dp))
                // The scope is tied to this branch of the composition, so a pending createTrial is
                // cancelled if the tile leaves the screen, for example when trial turns false.
                val scope = rememberCoroutineScope()
                SoftButton(tr("3 дня бесплатно"), { scope.launch { controller.createTrial() } }, Modifier.fillMaxWidth(), Icons.Rounded.Redeem)
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Offsets start at 1, so the first card animates like the empty tile: three subs get
            // appear(1), appear(2), appear(3).
            subs.forEachIndexed { i, sub ->
                SubCard(controller, state, sub, now, onOpen, Modifier.appear(i + 1))
            }
        }
    }
}
