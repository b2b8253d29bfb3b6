/*
 * Describes a failed cabinet request so callers can inspect it.
 */
package app.ghostly.core.account

import kotlinx.serialization.json.JsonObject

/** Ошибка запроса к кабинету: сообщение, код и HTTP-статус. */
class CabinetException(message: String, val code: String? = null, val status: Int = 0, val body: JsonObject? = null) : Exception(message) {
    /**
     * True only when code is exactly "network".
     */
    val network: Boolean get() = code == "network"
}
