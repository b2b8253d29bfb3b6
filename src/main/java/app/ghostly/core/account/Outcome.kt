package app.ghostly.core.account

import kotlinx.serialization.json.JsonObject

/** Result of an account operation, with an optional message, code and data payload. */
data class Outcome(
    val ok: Boolean,
    val message: String? = null,
    val code: String? = null,
    val data: JsonObject? = null,
)
