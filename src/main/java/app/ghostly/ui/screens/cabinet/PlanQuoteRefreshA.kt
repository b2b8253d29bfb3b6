/*
 * Requests a cabinet quote for the picked plan, promo text and subscription, then writes the total
 * and its accompanying string into the quote state.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Plan

suspend fun planQuoteRefreshA(controller: GhostlyController, sub: CabinetSub?, base: Int, picked: MutableState<Plan>, promo: MutableState<String>, quote: MutableState<Pair<Int, String>>) {
    val q = controller.cabinet.quote(picked.value, promo.value, sub)
    // When the quote's first part is null the total falls back to base, so a base of 500 gives
    // 500; the string part passes through unchanged.
    quote.value = (q.first?.total ?: base) to q.second
}
