/*
 * Sends the old and new password texts to the cabinet's changePassword and keeps the Outcome in
 * outcomeState. The sheet closes only when ok is true.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome

suspend fun passwordSheetChange(
    controller: GhostlyController,
    onClose: () -> Unit,
    oldState: MutableState<String>,
    newState: MutableState<String>,
    outcomeState: MutableState<Outcome?>,
) {
    val outcome = controller.cabinet.changePassword(oldState.value, newState.value)
    outcomeState.value = outcome
    if (outcome.ok) onClose()
}
