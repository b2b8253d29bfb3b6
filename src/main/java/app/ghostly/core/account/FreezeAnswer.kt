package app.ghostly.core.account

import kotlinx.serialization.Serializable

/**
 * Ответ на запрос заморозки: `{ok, freeze?, message}`. Исход разбираем по `ok`/`message`.
 */
@Serializable
data class FreezeAnswer(
    val ok: Boolean = false,
    val freeze: FreezeState? = null,
    val message: String = "",
)
