/*
 * Ranks the servers to try after a connection failure, working only from its arguments and keeping
 * no state between calls. rank asks active for the penalties still in force, collects the entry
 * hosts and country flags of the failed and penalized servers, then filters the candidates and
 * sorts them by priority, an overlap score of 0 to 2, a health bucket and ping latency. entry and
 * country produce the keys both for those sets and for scoring each candidate. now must use the
 * same clock as the ping and penalty timestamps.
 */
package app.ghostly.core.vpn

import app.ghostly.core.model.Ping
import app.ghostly.core.model.Server

/**
 * Pure fallback selection. Given the candidate servers, the server that just
 * failed, the most recent measured pings and the penalty timestamps, decide
 * the order in which to try the remaining servers.
 *
 * - A server penalized within the last [PENALTY_MS] is skipped, as are the
 *   failed server itself and auto entries.
 *
 * Ordering of the remaining servers:
 *   1. autoPriority (the primary signal).
 *   2. Servers sharing an entry host or a country flag with the failed or
 *      penalized servers go later; each match counts once.
 *   3. Probe health: fresh-ok < stale-ok < never-probed / stale-down < fresh-down.
 *   4. Latency of a successful ping, unmeasured last.
 */
object Failover {

    /** Ten minutes: how long a penalty keeps a server out of the rotation. */
    const val PENALTY_MS = 600_000L

    /** How recent a ping must be to count as fresh: two minutes. */
    const val FRESH_MS = 120_000L

    /** How many servers are probed per batch. */
    const val BATCH = 6

    /** The server's entry host, trimmed, lowercased and stripped of IPv6
     *  brackets; null when there is none or it is empty. */
    fun entry(s: Server): String? = s.host?.trim()?.lowercase()
        ?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotEmpty() }

    /** The first regional-indicator flag in a server name (a 🇩🇪 pair → "🇩🇪"),
     *  or null. */
    fun country(s: Server): String? {
        val n = s.name
        // Each check reads i through i+3, so the last start is length minus 4; for a name shorter
        // than 4 chars the range is empty and the result is null.
        for (i in 0..n.length - 4) {
            // Four chars are two surrogate pairs, that is, two regional indicators.
            if (isRegional(n, i) && isRegional(n, i + 2)) return n.substring(i, i + 4)
        }
        return null
    }

    /** Whether the surrogate pair at [i] is a regional indicator symbol. */
    private fun isRegional(s: String, i: Int): Boolean =
        s[i] == '\uD83C' && s[i + 1] in '\uDDE6'..'\uDDFF'

    /** Servers worth trying next, best first (caller takes head). */
    fun rank(
        candidates: List<Server>,
        failed: Server?,
        pings: Map<String, Ping>,
        penalties: Map<String, Long>,
        now: Long,
    ): List<Server> {
        // Only penalties from active count, so a penalty stamped later than now, or exactly
        // PENALTY_MS old, bans nothing.
        val banned = active(penalties, now).keys
        // Entry hosts of the failed server and of every penalized candidate.
        val avoidHosts = (candidates.filter { it.id in banned } + listOfNotNull(failed))
            .mapNotNull(::entry).toSet()
        // Country flags of the same servers.
        val avoidFlags = (candidates.filter { it.id in banned } + listOfNotNull(failed))
            .mapNotNull(::country).toSet()
        // sortedWith is stable, so servers tied on every key keep their order in candidates.
        return candidates
            .filter { it.id !in banned && it.id != failed?.id && !it.isAuto }
            .sortedWith(
                compareBy(
                    { it.autoPriority },
                    { s ->
                        // One point each for sharing the entry host or the
                        // country flag of a failed/penalized server.
                        val otherHost = entry(s)?.let { it in avoidHosts } != true
                        // The != true check lets a server with no flag or no host score 0 on that
                        // point; for example, sharing a host but having no flag scores 1.
                        val otherFlag = country(s)?.let { it in avoidFlags } != true
                        (if (otherHost) 0 else 1) + (if (otherFlag) 0 else 1)
                    },
                    { s -> health(pings[s.id], now) },
                    { s -> pings[s.id]?.takeIf { it.ok }?.ms ?: Long.MAX_VALUE },
                ),
            )
    }

    /** Smaller is better. A ping older than [FRESH_MS] only separates servers
     *  that succeeded; an old failure ranks the same as no measurement. */
    private fun health(p: Ping?, now: Long): Int {
        // The limit is inclusive, and a ping stamped later than now also counts as fresh.
        val fresh = p != null && now - p.at <= FRESH_MS
        // With now = 200000, an ok ping at 150000 gives 0, an ok ping at 0 gives 1, and a failed
        // ping at 150000 gives 3.
        return when {
            p == null -> 2
            p.ok && fresh -> 0
            p.ok -> 1
            fresh -> 3
            else -> 2
        }
    }

    /** Penalty entries still inside their ban window. */
    fun active(penalties: Map<String, Long>, now: Long): Map<String, Long> =
        penalties.filterValues { now - it in 0..<PENALTY_MS }
}
