/*
 * Serializable container that pairs a list of QualityEvent records with batch-wide string fields.
 */
package app.ghostly.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
public data class QualityBatch(
    public val v: Int = 1,
    public val app: String,
    public val os: String,
    public val core: String,
    public val events: List<QualityEvent>,
)
