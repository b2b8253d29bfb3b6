/*
 * Renders the cabinet's recent-operations block from the history list in CabinetState, and offers
 * a callback that opens the full-history sheet. ActivityBlock picks which entries to show and
 * whether to show the link, then draws each entry with HistoryRow. HistoryRow shows a label from
 * historyTitle, a relative time from agoText and a signed amount. In historyTitle, order-balance
 * entries read as a refund when delta is positive and as a tariff payment otherwise.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.HistoryItem
import app.ghostly.i18n.tr
import app.ghostly.ui.components.BlockTitle
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost

// Shows the latest four history entries; the "all" link appears only when there are more.
@Composable
private fun ActivityBlock(state: CabinetState, onOpen: (CabSheet) -> Unit) {
    // An empty history draws nothing at all, not even the block title.
    if (state.history.isEmpty()) return
    BlockTitle(title = tr("Операции"), trailing = {
        if (state.history.size > 4) {
            // With five entries, four rows plus this link appear; with exactly four, all four show
            // and there is no link. The link is clipped before clickable so the click feedback
            // stays rounded, and padding comes after clickable so the padded area also responds to
            // taps.
            Text(
                tr("Все"), style = MaterialTheme.typography.labelLarge,
                color = Ghost.colors.accent,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .hoverSound()
                    .clickable { onOpen(CabSheet.History) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    })
    Tile(Modifier.fillMaxWidth(), contentPadding = 8.dp) {
        state.history.take(4).forEach { HistoryRow(it) }
    }
}

@Composable
fun HistoryRow(item: HistoryItem) {
    val c = Ghost.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives this column all the width the amount does not need, so a long title is
        // cut to one line with an ellipsis instead of pushing the amount off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(historyTitle(item), style = MaterialTheme.typography.bodyMedium.copy(color = c.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(agoText(item.ts), style = MaterialTheme.typography.bodySmall)
        }
        // Only a positive delta gets a "+" prefix, so 150 shows as "+" followed by rub(150); a
        // zero delta has no prefix and takes the ink2 colour.
        val sign = if (item.delta > 0) "+" else ""
        // The "tnum" setting selects tabular figures, so digits share one width and amounts line
        // up from row to row.
        Text(
            sign + rub(item.delta),
            color = if (item.delta > 0) c.ok else c.ink2,
            style = MaterialTheme.typography.titleSmall.copy(fontFeatureSettings = "tnum"),
        )
    }
}

// Unknown types fall back to the entry's note, then to the raw type.
private fun historyTitle(h: HistoryItem): String = when (h.type) {
    "topup", "web_topup", "stars_topup", "platega_topup" -> tr("Пополнение")
    "devices" -> tr("Докупка устройств")
    "gb_addon", "pool_gb" -> tr("Докупка трафика")
    "extend_days", "web_extend" -> tr("Продление по дням")
    "order_balance", "web_order_balance" -> if (h.delta > 0) tr("Возврат за заказ") else tr("Оплата тарифа")
    "referral_bonus" -> tr("Бонус за друга")
    "manual", "admin" -> tr("Начисление")
    else -> h.note?.takeIf { it.isNotBlank() } ?: h.type
}
