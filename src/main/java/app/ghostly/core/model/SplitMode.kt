/*
 * Which apps go through the tunnel.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/** Раздельное туннелирование: выключено, только выбранные приложения или все, кроме выбранных. */
@Serializable
enum class SplitMode { OFF, INCLUDE, EXCLUDE }
