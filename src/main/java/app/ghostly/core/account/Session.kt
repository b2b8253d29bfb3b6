/*
 * Serializable session record; absent fields decode to empty strings, zero last, and false
 * current.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class Session(
  val id: String = "",
  val ua: String = "",
  val ip: String = "",
  val last: Long = 0,
  val current: Boolean = false,
)
