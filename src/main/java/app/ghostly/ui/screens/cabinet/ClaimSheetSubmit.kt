/*
 * Submits the entered code through the cabinet's claimTransfer and closes the sheet only if the
 * claim succeeds.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome

suspend fun claimSheetSubmit(
    controller: GhostlyController,
    onClose: () -> Unit,
    codeState: MutableState<String>,
    outcomeState: MutableState<Outcome?>,
) {
    val outcome = controller.cabinet.claimTransfer(codeState.value)
    // The outcome is stored before the close check, so a failed result stays in state while the
    // sheet remains open.
    outcomeState.value = outcome
    if (outcome.ok) onClose()
}
