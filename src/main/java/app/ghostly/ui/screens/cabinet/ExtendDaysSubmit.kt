/*
 * Passes the day count in daysState, together with sub, to the cabinet's extend call. It stores
 * the returned Outcome and calls onClose only when ok is true.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome

suspend fun extendDaysSubmit(
    controller: GhostlyController,
    sub: CabinetSub,
    onClose: () -> Unit,
    daysState: MutableIntState,
    outcomeState: MutableState<Outcome?>,
) {
    val outcome = controller.cabinet.extend(sub, daysState.intValue)
    outcomeState.value = outcome
    if (outcome.ok) onClose()
}
