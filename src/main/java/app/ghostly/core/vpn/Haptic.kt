/*
 * The kinds of haptic feedback the app asks the window or the phone for.
 */
package app.ghostly.core.vpn

/** Отклик: касание, успех, ошибка. */
enum class Haptic { TAP, SUCCESS, ERROR }
