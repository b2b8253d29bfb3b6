/*
 * Serializable record for one QualityBatch entry; the two trailing nullable fields default to
 * null, so input that lacks them still decodes.
 */
package app.ghostly.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
public data class QualityEvent(
    public val t: String,
    public val s: String,
    public val p: String,
    public val ok: Boolean,
    public val ms: Long,
    public val net: String,
    public val at: Long,
    public val m: String? = null,
    public val b: String? = null,
)
