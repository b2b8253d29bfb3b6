/*
 * Cycles through the favorites in saved order and wraps from the last back to the first.
 */
package app.ghostly.core.vpn

/**
 * Next favorite after [current] in the saved proxy [order]; null when there
 * are no favorites or the next one would be [current] itself.
 */
object QuickSwitch {
    fun next(order: List<String>, favorites: Set<String>, current: String?): String? {
        val fav = order.filter { it in favorites }
        if (fav.isEmpty()) return null
        // indexOf == -1 (current is a deleted or non-favorite proxy) → 0, the
        // first favorite.
        val next = fav[(fav.indexOf(current) + 1) % fav.size]
        // With a single favorite that is already current, for example favorites [a] and current a,
        // the wrap gives a again, so the result is null.
        return next.takeIf { it != current }
    }
}
