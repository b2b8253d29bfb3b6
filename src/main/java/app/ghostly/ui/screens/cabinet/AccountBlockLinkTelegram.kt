/*
 * Suspending wrapper, so it must be called from inside a coroutine.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

/** Launched from AccountBlock: links Telegram and toasts the returned message, if any. */
suspend fun accountBlockLinkTelegram(controller: GhostlyController) {
    // A null result means no toast is shown.
    controller.cabinet.linkTelegram()?.let { controller.toast(it) }
}
