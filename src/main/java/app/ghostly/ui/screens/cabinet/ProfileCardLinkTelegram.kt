/*
 * Same flow as accountBlockLinkTelegram, but launched from ProfileCard.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

/** Launched from ProfileCard: links Telegram and toasts the returned message, if any. */
suspend fun profileCardLinkTelegram(controller: GhostlyController) {
    // Nothing is shown when linkTelegram returns null.
    controller.cabinet.linkTelegram()?.let { controller.toast(it) }
}
