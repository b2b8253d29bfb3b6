/*
 * Serializable bot state; every field has a default, so absent keys decode as empty.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * discountLeft is read and written under the key "discount_left".
 */
@Serializable
data class BotState(
    val prices: Map<String, BotPrice> = emptyMap(),
    @SerialName("discount_left") val discountLeft: Long = 0,
    val pending: Order? = null,
)
