/*
 * Selecting extra proxies with plain, Ctrl and Shift clicks, and which proxies a picked server
 * applies to.
 */
package app.ghostly.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Test

class ProxySelectionTest {
    private val order = listOf("a", "b", "c", "d")

    @Test
    fun clickSelectsTogglesOrSpansFromTheAnchor() {
        val b = ProxySelection().click("b", order, toggle = false, range = false)
        assertEquals(ProxySelection(setOf("b"), "b"), b)
        val bd = b.click("d", order, toggle = true, range = false)
        assertEquals(ProxySelection(setOf("b", "d"), "d"), bd)
        assertEquals(ProxySelection(setOf("d"), "b"), bd.click("b", order, toggle = true, range = false))
        assertEquals(ProxySelection(setOf("b", "c", "d"), "b"), b.click("d", order, toggle = false, range = true))
        assertEquals(ProxySelection(setOf("a", "b", "c", "d"), "d"), bd.click("a", order, toggle = true, range = true))
        // Without an anchor in the order a Shift click is a plain one.
        assertEquals(ProxySelection(setOf("c"), "c"), ProxySelection(setOf("a"), "x").click("c", order, toggle = false, range = true))
    }

    @Test
    fun retainDropsGoneProxiesAndServerTargetsFollowTheSelection() {
        val sel = ProxySelection(setOf("a", "b", "c"), "c")
        assertEquals(ProxySelection(setOf("a"), null), sel.retain(listOf("a", "d")))
        assertEquals(setOf("a", "b", "c"), sel.serverTargets("b"))
        assertEquals(setOf("d"), sel.serverTargets("d"))
    }
}
