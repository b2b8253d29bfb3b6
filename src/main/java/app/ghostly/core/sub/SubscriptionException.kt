/*
 * A failed subscription fetch, telling whether trying another route could help.
 */
package app.ghostly.core.sub

/** Ошибка загрузки подписки; [definitive] — ответ окончательный (например 4xx), другой маршрут не поможет. */
class SubscriptionException(
    message: String,
    val definitive: Boolean = false,
    cause: Throwable? = null,
) : Exception(message, cause)
