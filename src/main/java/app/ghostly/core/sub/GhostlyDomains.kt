/*
 * Knows which hosts are Ghostly's own: ghostly.example and cabinet.example with their subdomains,
 * plus the host of the system property ghostly.cabinet when it is set. No legacy domain is known
 * yet, so isLegacy is always false and current gives the URL back unchanged.
 */
package app.ghostly.core.sub

import java.net.URI

/** Наши домены. Все аргументы — URL. */
object GhostlyDomains {
    private val OURS = listOf("ghostly.example", "cabinet.example")

    /** Устаревшие домены, ещё считающиеся нашими; current переводит их на действующие. */
    private val LEGACY = emptyList<String>()

    /** Lowercased host of [url], or "" when it has none. */
    fun hostOf(url: String): String =
        runCatching { URI(url.trim()).host }.getOrNull()?.lowercase().orEmpty()

    /** The link points at one of our domains, a legacy one or the configured cabinet. */
    fun isOurs(url: String): Boolean {
        val host = hostOf(url)
        val cabinet = System.getProperty("ghostly.cabinet")?.let(::hostOf)
        return matches(host, OURS + LEGACY) || (!cabinet.isNullOrEmpty() && host == cabinet)
    }

    /** The link points at a legacy domain. */
    fun isLegacy(url: String): Boolean = matches(hostOf(url), LEGACY)

    /** The link moved to the current domain; with no legacy domain known, [url] itself. */
    fun current(url: String): String = url

    private fun matches(host: String, domains: List<String>): Boolean =
        host.isNotEmpty() && domains.any { host == it || host.endsWith(".$it") }
}
