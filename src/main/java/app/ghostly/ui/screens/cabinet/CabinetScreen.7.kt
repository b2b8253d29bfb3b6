/*
 * Shows the cabinet's unpaid orders as warning tiles. It reads a CabinetState snapshot together
 * with the controller's live payment flow. Each tile's buttons call back into controller.cabinet:
 * cancelling is launched in a coroutine scope tied to the composition, while paying is called
 * directly. The boolean paired with each order is true only for the bot's pending order, and it is
 * passed unchanged to both calls.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.launch

/*
 * Lists the open orders that have a payment link, plus the bot's open pending order, as tiles
 * with cancel and pay buttons. The order whose payment is currently awaited is left out.
 */
@Composable
private fun OpenOrders(controller: GhostlyController, state: CabinetState) {
    // Collecting the flow as state recomposes this list whenever the awaited payment changes, so
    // an order's tile drops out as soon as it becomes the awaited one.
    val payment by controller.cabinet.payment.collectAsState()
    // List orders come first and the bot's pending order comes last. The pending order is not
    // required to have a url, unlike list orders.
    val entries = buildList {
        state.orders.filter { it.open && it.url != null }.forEach { add(it to false) }
        state.botState?.pending?.takeIf { it.open }?.let { add(it to true) }
    }.filter { it.first.id != payment?.orderId }
    // Returning here happens before rememberCoroutineScope, so the scope exists only while at
    // least one tile is shown.
    if (entries.isEmpty()) return
    val scope = rememberCoroutineScope()
    entries.forEach { (order, tracked) ->
        Tile(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            padding = 16.dp,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.WarningAmber, null, Modifier.size(22.dp), Ghost.colors.warn)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(tr("Заказ ждёт оплаты"), style = MaterialTheme.typography.titleSmall)
                    // listOfNotNull skips a null title, so the line is then just the amount, with
                    // no separator.
                    Text(
                        listOfNotNull(order.title, rub(order.amount)).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SoftButton(
                    label = tr("Отменить"),
                    onClick = { scope.launch { controller.cabinet.cancelOrder(order, tracked) } },
                    modifier = Modifier.weight(1f),
                )
                // Without a url only the cancel button is drawn, and its weight lets it fill the
                // whole row.
                order.url?.let {
                    AccentButton(
                        label = tr("Оплатить"),
                        onClick = { controller.cabinet.payOrder(order, tracked) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
