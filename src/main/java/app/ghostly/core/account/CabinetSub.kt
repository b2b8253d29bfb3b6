/*
 * Holds one serializable subscription record whose fields all have defaults, so absent keys
 * decode, and derives its unlimited-time and unlimited-traffic flags.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CabinetSub(
    val id: String = "",
    val plan: String = "",
    @SerialName("plan_id") val planId: String? = null,
    /** <=0 — бессрочно */
    val expiry: Long = 0,
    val active: Boolean = false,
    /** <=0 — безлимит трафика */
    @SerialName("traffic_gb") val trafficGb: Int = 0,
    val used: Long = 0,
    val devices: Int = 0,
    val url: String = "",
    val page: String? = null,
    val backup: String? = null,
    val pools: SubPools? = null,
    val hw: List<Device> = emptyList(),
    val hwb: List<Device> = emptyList(),
    val bot: Boolean = false,
) {
    val unlimitedTime: Boolean get() = expiry <= 0
    /**
     * True when trafficGb is zero or below, or pools reports unlimited; a null pools never makes
     * it true on its own.
     */
    val unlimitedTraffic: Boolean get() = trafficGb <= 0 || (pools?.unlimited == true)
}
