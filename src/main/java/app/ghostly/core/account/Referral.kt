/*
 * Serializable referral record; any absent field decodes to its default: null code and link, zero
 * count and earned, 30, 300.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class Referral(
  val code: String? = null,
  val link: String? = null,
  val count: Int = 0,
  val earned: Int = 0,
  val percent: Int = 30,
  val max: Int = 300,
)
