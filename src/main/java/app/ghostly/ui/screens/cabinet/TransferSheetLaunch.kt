/*
 * Asks the controller's cabinet to transfer a subscription, then writes the returned link and
 * error into Compose state and clears the working flag.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.transfer

suspend fun transferSheetLaunch(
    controller: GhostlyController,
    sub: CabinetSub,
    linkState: MutableState<String?>,
    errorState: MutableState<String?>,
    workingState: MutableState<Boolean>,
) {
    // transfer yields the transfer link and an error message
    val (link, error) = controller.cabinet.transfer(sub)
    linkState.value = link
    errorState.value = error
    // Cleared only after both results are stored; if transfer throws, this is never reached.
    workingState.value = false
}
