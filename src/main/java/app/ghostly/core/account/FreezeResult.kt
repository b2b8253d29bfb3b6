package app.ghostly.core.account

/** Исход заморозки. */
sealed interface FreezeResult {
    /** Подписка заморожена/разморожена; [state] — актуальное состояние заморозки. */
    data class Done(val state: FreezeState, val message: String) : FreezeResult
    /** Отказ: [message] и, если есть, [cabinetUrl]. */
    data class Refused(val message: String, val cabinetUrl: String?) : FreezeResult
}
