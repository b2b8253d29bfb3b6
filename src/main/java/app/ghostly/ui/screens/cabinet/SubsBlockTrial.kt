/*
 * Suspending wrapper around one cabinet call.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

/** Launched from SubsBlock: requests a trial. */
suspend fun subsBlockTrial(controller: GhostlyController) {
    // No result reaches the caller and nothing is toasted.
    controller.cabinet.trial()
}
