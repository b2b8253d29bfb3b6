package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Трафик пулом: использовано, лимит, остаток докупки, цена и блокировка. */
@Serializable
data class Pool(
    val title: String = "",
    val used: Long = 0,
    @SerialName("limit_gb") val limitGb: Int = 0,
    @SerialName("topup_left") val topupLeft: Int = 0,
    val price: Int = 0,
    val blocked: Boolean = false,
)
