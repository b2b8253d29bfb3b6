/*
 * Sends a named action for one device through the cabinet, then clears the pending confirmation
 * pair.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device

suspend fun devicesSheetDeviceAction(
    controller: GhostlyController,
    sub: CabinetSub,
    device: Device,
    act: String,
    confirmState: MutableState<Pair<String, String>?>,
) {
    controller.cabinet.device(sub, device, act)
    // This runs only after device returns, so an exception from that call leaves the confirmation
    // set.
    confirmState.value = null
}
