/*
 * Suspending query and fix operations, each returning a Boolean result.
 */
package app.ghostly.core.vpn

/** Manufacturer TCP-stack tuning. */
interface TcpTuning {
    suspend fun capped(): Boolean
    suspend fun fix(): Boolean
}
