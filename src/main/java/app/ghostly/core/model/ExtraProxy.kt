package app.ghostly.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

/**
 * Один доп-вход: свой порт + протокол + сервер ([outbound]).
 */
@Serializable
data class ExtraProxy(
    val id: String,
    val type: ExtraProxyType = ExtraProxyType.SOCKS,
    val port: Int,
    val enabled: Boolean = true,
    /** Требовать логин/пароль. */
    val auth: Boolean = false,
    val user: String = "",
    val pass: String = "",
    val profileId: String? = null,
    val serverName: String? = null,
    /** Флаг страны сервера, для показа. */
    val country: String? = null,
    /** Последняя задержка сервера, мс, для показа. */
    val latency: Long? = null,
    /** Outbound-JSON сервера; не сериализуется. */
    @Transient
    val outbound: JsonObject? = null,
) {
    /** Готов ли к поднятию: включён, порт в разрешённом диапазоне и есть сервер. */
    val ready: Boolean get() = enabled && outbound != null && port in 1024..65535
}
