/*
 * Buys gb for sub by passing the chosen pool, which may be null, and the gb count to the cabinet's
 * buyGb. It stores the Outcome and closes the sheet only on success.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome

suspend fun gbSheetBuy(
    controller: GhostlyController,
    sub: CabinetSub,
    onClose: () -> Unit,
    poolState: MutableState<String?>,
    gbState: MutableIntState,
    outcomeState: MutableState<Outcome?>,
) {
    val outcome = controller.cabinet.buyGb(sub, poolState.value, gbState.intValue)
    outcomeState.value = outcome
    if (outcome.ok) onClose()
}
