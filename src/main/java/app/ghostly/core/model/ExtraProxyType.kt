/*
 * Lists the extra-entry protocols, each pairing a display title with a URI scheme.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/** Протокол доп-входа. */
@Serializable
enum class ExtraProxyType(val title: String, val scheme: String) {
    SOCKS("SOCKS5", "socks5"),
    HTTP("HTTP", "http"),
}
