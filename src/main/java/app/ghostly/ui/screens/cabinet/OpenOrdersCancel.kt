/*
 * A single suspending cabinet call, so callers need a coroutine.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Order

/** Launched from OpenOrders: cancels the given order. */
suspend fun openOrdersCancel(controller: GhostlyController, order: Order, bot: Boolean) {
    // The bot flag passes through unchanged, and no result or toast follows.
    controller.cabinet.cancelOrder(order, bot)
}
