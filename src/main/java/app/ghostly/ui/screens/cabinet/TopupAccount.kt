/*
 * Tops up the account by the given amount, records the outcome, and calls onClose only when the
 * outcome reports ok.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome

suspend fun topupAccount(controller: GhostlyController, amount: Int, onClose: () -> Unit, outcome: MutableState<Outcome>) {
    val result = controller.cabinet.topup(amount)
    outcome.value = result
    if (result.ok) onClose()
}
