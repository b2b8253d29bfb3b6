/*
 * Decides the network mode from concurrent TLS probes of two host lists: run starts one probe per
 * host, counts the successes in each list, and classify turns the two counts into a mode.
 */
package app.ghostly.core.vpn

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * NetProbe — classifies the current connectivity by TLS reachability of two
 * host sets:
 *   - any foreign host answers   → OPEN
 *   - only a Russian host does   → WHITELIST
 *   - neither answers            → OFFLINE
 */
object NetProbe {
    const val TIMEOUT_MS = 3500

    val RUSSIAN = listOf("ya.ru", "vk.ru")

    val FOREIGN = listOf("www.google.com", "one.one.one.one", "www.wikipedia.org")

    fun classify(russianOk: Int, foreignOk: Int): NetMode = when {
        // A foreign success wins whatever the other count is, so counts of (0, 1) and (2, 1) both
        // give OPEN.
        foreignOk > 0 -> NetMode.OPEN
        russianOk > 0 -> NetMode.WHITELIST
        else -> NetMode.OFFLINE
    }

    /** Runs the two probe batches in parallel; [tls] probes one host and
     *  reports TLS-handshake latency (<=0 = failure). */
    suspend fun run(tls: suspend (String, Int) -> Long): NetMode = coroutineScope {
        val russian = RUSSIAN.map { async { tls(it, TIMEOUT_MS) > 0 } }
        val foreign = FOREIGN.map { async { tls(it, TIMEOUT_MS) > 0 } }
        classify(russian.count { it.await() }, foreign.count { it.await() })
    }
}
