/*
 * Small helpers for reading optional values from cabinet JSON objects and for building JSON bodies
 * from key–value pairs.
 *
 * CabinetApi is the cabinet's HTTP client: it keeps the session and device cookies in cabinet.json
 * and tries each request over the last good route first, then every mirror directly and through
 * the local tunnel.
 */
package app.ghostly.core.account

import app.ghostly.core.jsonX
import app.ghostly.core.store.FileStore
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Returns null when the key is absent, holds a non-primitive or JSON null, or has empty content,
 * so "" and a missing key are treated alike.
 */
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull?.takeIf { it.isNotEmpty() }
/**
 * Null for absent keys, nested values, or primitives whose content is not a boolean literal.
 */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** Собирает JsonObject из пар: null-значения пропускаются, JSON-элементы, строки, числа и булевы
 *  кладутся как есть, всё прочее — строкой через toString(). */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.mapNotNull { (k, v) ->
    val el: kotlinx.serialization.json.JsonElement? = when (v) {
        null -> null
        is kotlinx.serialization.json.JsonElement -> v
        is String -> kotlinx.serialization.json.JsonPrimitive(v)
        is Number -> kotlinx.serialization.json.JsonPrimitive(v)
        is Boolean -> kotlinx.serialization.json.JsonPrimitive(v)
        else -> kotlinx.serialization.json.JsonPrimitive(v.toString())
    }; el?.let { k to it }
}.toMap())

/**
 * Клиент кабинета: cookie сессии и устройства, язык и платформенные заголовки.
 *
 * Любой запрос идёт по очереди кандидатов: последний удавшийся маршрут первым,
 * затем зеркала напрямую и через туннель.
 */
class CabinetApi(
    private val platform: PlatformInfo,
    private val store: FileStore,
) {
    /** Порт локального SOCKS-ядра, если VPN сейчас включён. */
    var tunnelPort: () -> Int? = { null }

    /** Ссылка подписки — оттуда зеркала кабинета. */
    var subscriptionUrl: () -> String? = { null }

    /** Что хранится между запусками: токен сессии, cookie устройства,
     *  последнее удавшееся зеркало, переключатель автовхода. */
    @Serializable
    private data class Saved(
        val token: String? = null,
        val device: String? = null,
        val base: String? = null,
        val auto: Boolean = true,
    )

    private var saved: Saved = store.load(FILE, Saved.serializer()) ?: Saved()

    /** Вход по сохранённой сессии включён. */
    var autoSignIn: Boolean
        get() = saved.auto
        set(v) { if (v != saved.auto) persist(saved.copy(auto = v)) }

    val hasSession: Boolean get() = !saved.token.isNullOrEmpty()

    val userAgent: String get() =
        "GhostlyVPN/${platform.appVersion} (${platform.os} ${platform.osVersion}; ${platform.deviceModelHeader})"

    /** Прямой маршрут — всегда один и тот же клиент. */
    private val direct: HttpClient = newClient(null)

    /** Туннельный маршрут: один клиент на порт локального ядра, старый закрываем
     *  при смене порта. */
    private var tunneled: Pair<Int, HttpClient>? = null

    private fun newClient(socksPort: Int?): HttpClient = HttpClient {
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            // Коннект на мёртвом маршруте должен падать быстро: маршруты перебираются по очереди.
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 30_000
        }
        // Статусы читаем сами и сводим в CabinetException с кодом сервера.
        expectSuccess = false
        followRedirects = false
        if (socksPort != null) {
            engine { proxy = ProxyBuilder.socks("", socksPort) }
        }
    }

    private fun tunnelClient(port: Int): HttpClient {
        tunneled?.let { (p, client) -> if (p == port) return client else client.close() }
        return newClient(port).also { tunneled = port to it }
    }

    fun bases(): List<String> = baseOrder(saved.base, subscriptionUrl())

    fun forgetSession() {
        persist(saved.copy(token = null))
    }

    /** POST. safe=false для пишущих: запрос, который мог дойти до сервера, второй раз не шлём. */
    suspend fun post(path: String, body: JsonObject = EMPTY, safe: Boolean = false, device: Boolean = false): JsonObject =
        call(path, body, safe, device)

    /** GET — всегда безопасен к повтору. */
    suspend fun get(path: String): JsonObject =
        call(path, null, safeToRetry = true, device = false)

    suspend fun <T> decode(serializer: KSerializer<T>, json: JsonObject): T =
        jsonX.decodeFromJsonElement(serializer, json)

    private suspend fun call(path: String, body: JsonObject?, safeToRetry: Boolean, device: Boolean): JsonObject = gate.withLock {
        val port = tunnelPort()
        // Прошлый удавшийся маршрут первым. Туннельный — только пока туннель жив.
        val order = buildList {
            lastRoute?.let { (url, viaTunnel) -> if (!viaTunnel || port != null) add(url to viaTunnel) }
            for (url in bases()) {
                add(url to false)
                if (port != null) add(url to true)
            }
        }.distinct()

        var lastFailure: Throwable? = null
        for ((base, viaTunnel) in order) {
            if (viaTunnel && port == null) continue
            val client = if (viaTunnel) tunnelClient(port ?: continue) else direct
            val resp = try {
                client.send(base + path, body, device)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Запрос на запись мог уже дойти до сервера — повтор родил бы вторую
                // команду. Исключение — сбой соединения, при котором запрос точно не ушёл.
                if (!safeToRetry && !neverSent(e)) {
                    throw CabinetException(
                        tr("Сервер не ответил вовремя. Обновите кабинет, прежде чем повторять"),
                        "network",
                    )
                }
                lastFailure = e
                continue
            }
            lastRoute = base to viaTunnel
            takeCookies(resp.headers.getAll(HttpHeaders.SetCookie).orEmpty(), base)
            // Не-JSON ответ: на чтение пробуем следующий маршрут, на запись — ошибка.
            val text = runCatching { resp.bodyAsText() }.getOrDefault("")
            val json = runCatching { jsonX.parseToJsonElement(text).jsonObject }.getOrNull()
            if (json == null) {
                lastFailure = CabinetException(
                    tr("Сервер ответил непонятно (HTTP {0})", resp.status.value),
                    "bad_answer",
                    resp.status.value,
                )
                if (safeToRetry) continue
                throw lastFailure
            }
            if (!resp.status.isSuccess() || json.bool("") == false) {
                throw CabinetException(
                    json.string("error") ?: tr("Не получилось (HTTP {0})", resp.status.value),
                    json.string("code"),
                    resp.status.value,
                    json,
                )
            }
            return@withLock json
        }
        val hint = lastFailure?.message?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        throw CabinetException(
            tr("Нет связи с сервером Ghostly. Проверьте интернет и попробуйте ещё раз") + hint,
            "network",
        )
    }

    private suspend fun HttpClient.send(url: String, body: JsonObject?, device: Boolean): HttpResponse {
        val onto: HttpRequestBuilder.() -> Unit = {
            header(HttpHeaders.UserAgent, userAgent)
            header("", "1")
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.AcceptLanguage, L10n.language)
            cookieHeader(saved.token, saved.device)?.let { header(HttpHeaders.Cookie, it) }
            if (device) {
                header("x-hwid", platform.hwid)
                header("x-device-os", platform.os)
                header("x-device-model", platform.deviceModelHeader)
            }
        }
        return if (body == null) {
            prepareGet(url) { onto() }.execute()
        } else {
            preparePost(url) {
                onto()
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }.execute()
        }
    }

    /** Последний удавшийся маршрут: зеркало и признак туннеля. */
    private var lastRoute: Pair<String, Boolean>? = null

    /** Обновляет обе cookie по Set-Cookie и запоминает удавшееся зеркало. */
    private fun takeCookies(setCookies: List<String>, base: String) {
        val updated = applyCookies(setCookies, saved.token, saved.device)
        val next = saved.copy(token = updated.first, device = updated.second, base = base)
        if (next != saved) persist(next)
    }

    private val gate = Mutex()

    private fun persist(value: Saved) {
        saved = value
        store.save(FILE, Saved.serializer(), value)
    }

    companion object {
        const val DEVICE = ""
        private const val FILE = "cabinet.json"
        const val SESSION = ""

        val EMPTY = JsonObject(emptyMap())

        /** Имена исключений, при которых запрос заведомо не дошёл до сервера. */
        private val CONNECT_FAILURES = listOf(
            "UnknownHost", "UnresolvedAddress", "ConnectException",
            "NoRouteToHost", "SSLHandshake", "PortUnreachable", "Socks",
        )

        fun baseOrder(last: String?, subscription: String?): List<String> = buildList {
            // Сохранённый хост устаревшего домена пропускаем.
            last?.takeUnless { GhostlyDomains.isLegacy(it) }?.let { add(it) }
            subscription
                ?.takeIf { GhostlyDomains.isOurs(it) }
                ?.let { add("https://${GhostlyDomains.hostOf(GhostlyDomains.current(it))}") }
            add(System.getProperty("ghostly.cabinet") ?: "https://cabinet.example")
        }.map { it.trimEnd(*charArrayOf()) }.distinct()

        /** Значение заголовка Cookie; пустые cookie отбрасываются, null — если нечего слать. */
        fun cookieHeader(token: String?, device: String?): String? =
            listOfNotNull(
                token?.takeIf { it.isNotEmpty() }?.let { "" + it },
                device?.takeIf { it.isNotEmpty() }?.let { "" + it },
            ).joinToString("; ").ifEmpty { null }

        fun applyCookies(setCookies: List<String>, token: String?, device: String?): Pair<String?, String?> {
            var newToken = token
            var newDevice = device
            for (name in listOf(SESSION, DEVICE)) {
                val matching = setCookies.mapNotNull { parseSetCookie(it) }.filter { it.first == name }
                if (matching.isEmpty()) continue
                // Последняя живая cookie с этим именем; если все удалены — сессию сбрасываем.
                val live = matching.lastOrNull { it.second.isNotEmpty() && it.third }
                if (name == SESSION) {
                    newToken = live?.second
                } else if (live != null) {
                    newDevice = live.second
                }
            }
            return newToken to newDevice
        }

        /** Имя, значение и признак «cookie жива» из строки Set-Cookie. */
        fun parseSetCookie(header: String): Triple<String, String, Boolean>? {
            val parts = header.split(*charArrayOf()).map { it.trim() }
            val first = parts.firstOrNull()?.takeIf { it.contains('=') } ?: return null
            val name = first.substringBefore('=').trim()
            val value = first.substringAfter('=').trim().removeSurrounding("\"")
            val maxAge = parts.drop(1)
                .firstOrNull { it.startsWith("max-age", ignoreCase = true) }
                ?.substringAfter('=')
                ?.trim()
                ?.toLongOrNull()
            val expired = parts.drop(1).any { it.startsWith("expires", ignoreCase = true) && it.contains("1970") }
            val alive = !(value.isEmpty() || (maxAge != null && maxAge <= 0L) || expired)
            return Triple(name, value, alive)
        }

        /** Запрос точно не ушёл на сервер: сбой установки соединения. */
        fun neverSent(e: Throwable): Boolean {
            if (e is ConnectTimeoutException) return true
            return generateSequence(e) { it.cause }.take(6).any { t ->
                val simpleName = t::class.simpleName ?: ""
                CONNECT_FAILURES.any { simpleName.contains(it) }
            }
        }

        fun queryParam(url: String, name: String): String? =
            url.substringBefore('#').substringAfter('?', "")
                .split(*charArrayOf())
                .firstOrNull { it.substringBefore('=') == name }
                ?.substringAfter('=', "")
                ?.takeIf { it.isNotEmpty() }
    }
}
