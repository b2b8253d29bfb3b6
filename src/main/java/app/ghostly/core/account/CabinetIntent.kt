package app.ghostly.core.account

/** Куда открыть кабинет: раздел, необязательная подписка и время запроса. */
data class CabinetIntent(val section: String, val subId: String? = null, val at: Long = Cabinet.now())
