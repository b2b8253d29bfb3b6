/*
 * The selection of extra proxies on the settings screen, as an immutable value: the selected ids
 * and the anchor of the last plain or Ctrl click, from which a Shift click selects a range in row
 * order.
 */
package app.ghostly.ui.screens

/** Selected proxy ids and the anchor row of range selection. */
internal data class ProxySelection(val ids: Set<String> = emptySet(), val anchor: String? = null) {
    /** Drops ids (and the anchor) that are no longer among the [live] proxies. */
    fun retain(live: List<String>): ProxySelection =
        ProxySelection(ids.filterTo(LinkedHashSet()) { it in live }, anchor?.takeIf { it in live })

    /**
     * The selection after a click on [id]: with [range] (Shift) the rows from the anchor to [id] in
     * [order]; with [toggle] (Ctrl) [id] flips in or out; otherwise just [id]. A range without an
     * anchor in [order] acts as a plain click.
     */
    fun click(id: String, order: List<String>, toggle: Boolean, range: Boolean): ProxySelection {
        val from = anchor?.let { order.indexOf(it) } ?: -1
        val to = order.indexOf(id)
        return when {
            range && from >= 0 && to >= 0 -> ProxySelection(order.subList(minOf(from, to), maxOf(from, to) + 1).toSet(), anchor)
            toggle -> ProxySelection(if (id in ids) ids - id else ids + id, id)
            else -> ProxySelection(setOf(id), id)
        }
    }

    /** The proxies a server picked on row [id] applies to: the whole selection if it holds [id], else [id] alone. */
    fun serverTargets(id: String): Set<String> = if (id in ids) ids else setOf(id)
}
