/*
 * How a server's latency is measured.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/** Способ замера задержки. */
@Serializable
enum class PingMethod {
    /** GET через прокси сервера. */
    PROXY_GET,
}
