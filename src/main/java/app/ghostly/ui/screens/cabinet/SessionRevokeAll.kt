/*
 * Calls the cabinet's session revocation with the literal "all" in place of a session id.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

suspend fun sessionRevokeAll(controller: GhostlyController) { controller.cabinet.revokeSession("all") }
