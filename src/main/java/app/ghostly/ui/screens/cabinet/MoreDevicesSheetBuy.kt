/*
 * Passes the count in countState, together with sub, to the cabinet's buyDevices. It records the
 * Outcome for the sheet and calls onClose only when the outcome reports ok.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome

suspend fun moreDevicesSheetBuy(
    controller: GhostlyController,
    sub: CabinetSub,
    onClose: () -> Unit,
    countState: MutableIntState,
    outcomeState: MutableState<Outcome?>,
) {
    val outcome = controller.cabinet.buyDevices(sub, countState.intValue)
    outcomeState.value = outcome
    if (outcome.ok) onClose()
}
