package app.ghostly.core.account

/**
 * «Ожидание» оплаты: заказ, сумма, URL счёта, статус и время начала.
 */
data class PaymentWait(
    val orderId: String,
    val bot: Boolean,
    val title: String,
    val amount: Int,
    val url: String?,
    val status: String = "awaiting",
    val startedAt: Long = Cabinet.now(),
)
