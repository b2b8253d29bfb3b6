/*
 * Revokes a single session through the cabinet by passing its id.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Session

suspend fun sessionRevoke(controller: GhostlyController, session: Session) { controller.cabinet.revokeSession(session.id) }
