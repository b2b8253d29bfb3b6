/*
 * One latency measurement of a server.
 */
package app.ghostly.core.model

/** Замер: задержка [ms] (0 и меньше — не ответил), время замера [at] и успех. */
data class Ping(val ms: Long, val at: Long, val ok: Boolean = ms > 0)
