/*
 * The proxy core that runs the tunnel.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/** Ядро туннеля. */
@Serializable
enum class CoreType { XRAY, MIHOMO }
