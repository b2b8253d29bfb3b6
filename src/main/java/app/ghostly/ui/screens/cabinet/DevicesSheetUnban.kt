/*
 * Sends the fixed "unban" action for one device through the cabinet's device call and does not
 * read a result.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device

suspend fun devicesSheetUnban(controller: GhostlyController, sub: CabinetSub, device: Device) {
    controller.cabinet.device(sub, device, "unban")
}
