/*
 * Serializable profile payload: servers default to empty, mihomo JSON defaults to null.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ProfileContent(
    val servers: List<Server> = emptyList(),
    val mihomo: JsonObject? = null,
)
