/*
 * Defines the states the cabinet screen can be in.
 */
package app.ghostly.core.account

/** Состояние экрана кабинета. */
sealed interface CabinetUi {
    data object Idle : CabinetUi
    data object Loading : CabinetUi
    data class Failed(val message: String) : CabinetUi
    data class Ready(val state: CabinetState) : CabinetUi
    /**
     * A signed-out state may still carry an anonymous state. why defaults to null and bot to
     * false.
     */
    data class SignedOut(val anon: CabinetState?, val why: String? = null, val bot: Boolean = false) : CabinetUi
}
