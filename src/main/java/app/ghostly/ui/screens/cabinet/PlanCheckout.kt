/*
 * Checks out the picked plan with the current promo and subscription, charging the balance when
 * payByBalance is set. It records the outcome and calls onClose only on success.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome
import app.ghostly.core.account.Plan

suspend fun planCheckout(controller: GhostlyController, sub: CabinetSub?, payByBalance: Boolean, onClose: () -> Unit, picked: MutableState<Plan>, promo: MutableState<String>, outcome: MutableState<Outcome>) {
    val result = controller.cabinet.checkout(picked.value, sub, promo.value, payByBalance)
    // The outcome is stored whether or not it succeeded, so a failed result remains in state.
    outcome.value = result
    if (result.ok) onClose()
}
