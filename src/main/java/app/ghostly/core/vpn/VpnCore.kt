/*
 * The tunnel core the controller drives: it is handed the Xray config the controller built and
 * brings the tunnel up or down. The Xray core is a host program; the app is given one of these.
 */
package app.ghostly.core.vpn

import kotlinx.serialization.json.JsonObject

/** Ядро туннеля. */
interface VpnCore {
    /** Starts the tunnel with [config]; returns once it is up, throws with the error to show otherwise. */
    suspend fun start(config: JsonObject)

    /** Stops the tunnel. */
    suspend fun stop()
}
