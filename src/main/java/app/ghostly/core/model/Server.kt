/*
 * One server of a subscription profile, as the profile parser stores it: the fields that ranking,
 * failover and the proxy outbound read.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/** Сервер подписки. */
@Serializable
data class Server(
    val id: String,
    /** Имя из подписки, часто с флагом страны в начале. */
    val name: String = "",
    /** vless, trojan, shadowsocks… */
    val protocol: String = "",
    val host: String? = null,
    val port: Int = 0,
    /** Ключ: uuid у vless, пароль у trojan и shadowsocks. */
    val secret: String = "",
    /** Метод шифрования shadowsocks. */
    val method: String? = null,
    /** flow у vless (например xtls-rprx-vision). */
    val flow: String? = null,
    /** Транспорт: tcp, ws, grpc, xhttp… */
    val transport: String? = null,
    /** none, tls или reality. */
    val security: String? = null,
    /** SNI. */
    val serverName: String? = null,
    /** Путь ws/xhttp/httpupgrade или serviceName у grpc. */
    val path: String? = null,
    /** Host-заголовок ws/xhttp/httpupgrade. */
    val hostHeader: String? = null,
    val fingerprint: String? = null,
    /** Открытый ключ и shortId у reality. */
    val publicKey: String? = null,
    val shortId: String? = null,
    /** Автовыбор: такие записи не пробуются при переключении. */
    val isAuto: Boolean = false,
    /** Меньше — раньше при переключении. */
    val autoPriority: Int = 0,
    val isWhitelist: Boolean = false,
    val isPublicReserve: Boolean = false,
)
