/*
 * The states of the VPN connection, as the controller publishes them.
 */
package app.ghostly.core.vpn

/** Состояние подключения. */
sealed interface VpnState {
    data object Idle : VpnState
    data object Connecting : VpnState
    /** Подключено с момента [since], мс. */
    data class Connected(val since: Long = 0L) : VpnState
    data object Disconnecting : VpnState
    /** Не удалось: [message] для пользователя; [retryable] — имеет смысл повторить. */
    data class Failed(val message: String, val retryable: Boolean = true) : VpnState
}
