/*
 * Reads the picked plan and promo, asks the cabinet for a quote against the subscription, and
 * publishes the resulting total-and-string pair to quote.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Plan

suspend fun planQuoteRefreshB(controller: GhostlyController, sub: CabinetSub?, base: Int, picked: MutableState<Plan>, promo: MutableState<String>, quote: MutableState<Pair<Int, String>>) {
    val q = controller.cabinet.quote(picked.value, promo.value, sub)
    // Only the total has a default: if the first part is null it becomes base. The second part is
    // always copied as returned.
    quote.value = (q.first?.total ?: base) to q.second
}
