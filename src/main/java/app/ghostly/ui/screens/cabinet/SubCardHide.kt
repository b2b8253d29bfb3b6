/*
 * Suspending wrapper, so it must be called from a coroutine.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub

/** Launched from SubCard: hides the given subscription. */
suspend fun subCardHide(controller: GhostlyController, sub: CabinetSub) {
    // No result reaches the caller and nothing is toasted.
    controller.cabinet.hide(sub)
}
