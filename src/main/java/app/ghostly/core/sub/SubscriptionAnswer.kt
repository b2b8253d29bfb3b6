package app.ghostly.core.sub

/**
 * Outcome of [raceSubscription]: the [index] and [value] of the first attempt to succeed, plus the
 * indices of the attempts that had already [failed] by then.
 */
internal data class SubscriptionAnswer<T>(
    val index: Int,
    val value: T,
    val failed: Set<Int>,
)
