/*
 * The app's one controller: it holds the settings (settings.json), the subscription profiles
 * (profiles.json through ProfileStore) and the VPN state as StateFlows, builds the account Cabinet
 * over the same files, and hands toasts and haptics to the window as flows. It imports and
 * refreshes subscriptions, edits the extra proxies, and connects through the VpnCore it is given:
 * the Xray config from the tunnel settings, server names pinned to their addresses, each outcome
 * recorded in the quality reports. The screens and the Android pieces call it.
 */
package app.ghostly.core

import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.Sha256
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.Profile
import app.ghostly.core.model.ProfileContent
import app.ghostly.core.model.Server
import app.ghostly.core.store.FileStore
import app.ghostly.core.store.ProfileStore
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.core.sub.ShareLinks
import app.ghostly.core.sub.SubscriptionException
import app.ghostly.core.sub.raceSubscription
import app.ghostly.core.telemetry.QualityReports
import app.ghostly.core.vpn.Failover
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.QuickSwitch
import app.ghostly.core.vpn.VpnCore
import app.ghostly.core.vpn.VpnState
import app.ghostly.core.vpn.tunnelSettings
import app.ghostly.core.xray.ServerAddressPin
import app.ghostly.core.xray.XrayConfigBuilder
import app.ghostly.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.net.InetAddress
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Контроллер приложения: настройки, профили, состояние VPN и кабинет; туннель поднимает [core]. */
class GhostlyController(
    val platform: PlatformInfo,
    private val files: FileStore,
    private val scope: CoroutineScope,
    private val core: VpnCore,
) {
    private val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    /** Состояние подключения. */
    val state: StateFlow<VpnState> = _state.asStateFlow()

    private val _settings = MutableStateFlow(files.load(SETTINGS, AppSettings.serializer()) ?: AppSettings())
    /** Настройки, как они сохранены в settings.json. */
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val profileStore = ProfileStore(files, null)
    private val _profiles = MutableStateFlow(profileStore.loadOrRecover().orEmpty())
    /** Профили подписок. */
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()

    init {
        // The proxies' outbounds are not saved: fill them again from the loaded profiles.
        _settings.value = withOutbounds(_settings.value)
    }

    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Короткие сообщения; окно показывает их внизу. */
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    private val _haptics = MutableSharedFlow<Haptic>(extraBufferCapacity = 16)
    /** Запросы отклика; окно выполняет их. */
    val haptics: SharedFlow<Haptic> = _haptics.asSharedFlow()

    /** Кабинет аккаунта; сеть через туннель — только пока VPN подключён. */
    val cabinet = Cabinet(
        platform, files, scope,
        toast = { toast(it) },
        haptic = ::haptic,
        ghostlySub = { ghostlyProfile()?.url },
        appSubIds = { profiles.value.mapNotNull { p -> p.url?.let(Cabinet::subIdOf) }.toSet() },
        importSub = { url -> importSub(url) },
        refreshSub = { subId -> refreshSub(subId) },
        tunnelPort = { if (state.value is VpnState.Connected) settings.value.socksPort else null },
    )

    /** Connection samples for the quality reports, sent only when the setting is on. */
    private val quality = QualityReports(scope, platform.appVersion, platform.os, enabled = { settings.value.qualityReports }, now = ::now)

    private val http by lazy { HttpClient {} }

    /** Show [message] to the user. */
    fun toast(message: String) {
        _toasts.tryEmit(message)
    }

    /** Ask for haptic feedback of [kind]. */
    fun haptic(kind: Haptic = Haptic.TAP) {
        _haptics.tryEmit(kind)
    }

    /** Changes the settings, publishes them and saves them to settings.json. */
    private fun saveSettings(transform: (AppSettings) -> AppSettings) {
        val next = withOutbounds(transform(_settings.value))
        _settings.value = next
        files.save(SETTINGS, AppSettings.serializer(), next)
    }

    /** The profile of the Ghostly subscription (its link is on one of our domains), if imported. */
    fun ghostlyProfile(): Profile? = profiles.value.firstOrNull { p -> p.url?.let(GhostlyDomains::isOurs) == true }

    /** The app holds a profile of the subscription [subId]. */
    fun hasSubscription(subId: String): Boolean = profiles.value.any { p -> p.url?.let(Cabinet::subIdOf) == subId }

    /** Imports the subscription at [url] as a profile, or updates its profile; a failure is toasted. */
    fun importSub(url: String) {
        scope.launch {
            try {
                val body = raceSubscription(listOf(url, GhostlyDomains.current(url)).distinct().map { u -> suspend { fetchFeed(u) } }).value
                val servers = ShareLinks.parseFeed(body)
                if (servers.isEmpty()) throw SubscriptionException(tr("В подписке нет серверов"))
                val profile = Profile(Sha256.hex(url).take(16), GhostlyDomains.hostOf(url), url, ProfileContent(servers))
                val list = _profiles.updateAndGet { ps -> if (ps.any { it.id == profile.id }) ps.map { if (it.id == profile.id) profile else it } else ps + profile }
                profileStore.save(list)
                _settings.update(::withOutbounds)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(tr("Не удалось загрузить подписку: {0}", e.message))
            }
        }
    }

    /** Fetches the profile of the subscription [subId] again; nothing when the app has none. */
    fun refreshSub(subId: String) {
        profiles.value.firstOrNull { p -> p.url?.let(Cabinet::subIdOf) == subId }?.url?.let(::importSub)
    }

    /** The feed at [url] as this device fetches it; a 4xx answer is definitive. */
    private suspend fun fetchFeed(url: String): String = withContext(Dispatchers.IO) {
        val response = http.get(url) {
            header("x-hwid", platform.hwid)
            header("x-device-os", platform.os)
            header("x-device-model", platform.deviceModelHeader)
        }
        val text = response.bodyAsText()
        val code = response.status.value
        if (code in 400..499) {
            val error = runCatching { jsonX.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
            throw SubscriptionException(error ?: tr("Подписка не найдена (HTTP {0})", code), definitive = true)
        }
        if (!response.status.isSuccess()) throw SubscriptionException(tr("Сервер подписки не ответил (HTTP {0})", code))
        text
    }

    /** Opens the account on the site. */
    fun openAccountOnSite() {
        platform.openUrl(cabinet.api.bases().first() + "#cabinet")
    }

    /** The servers of all profiles, to bind extra proxies to. */
    fun extraProxyServers(): List<Server> = profiles.value.flatMap { it.content.servers }

    /** The server [proxy] is bound to, or null. */
    fun extraProxyServer(proxy: ExtraProxy): Server? =
        profiles.value.firstOrNull { it.id == proxy.profileId }?.content?.servers?.firstOrNull { it.name == proxy.serverName }

    /** [s] with each extra proxy's outbound built again from its server (null when it has none). */
    private fun withOutbounds(s: AppSettings): AppSettings =
        s.copy(extraProxies = s.extraProxies.map { p -> p.copy(outbound = extraProxyServer(p)?.let(XrayConfigBuilder::proxyOutbound)) })

    /** [p] bound to [server]. */
    private fun bound(p: ExtraProxy, server: Server): ExtraProxy = p.copy(
        profileId = profiles.value.firstOrNull { server in it.content.servers }?.id,
        serverName = server.name,
        outbound = XrayConfigBuilder.proxyOutbound(server),
    )

    /** Changes the extra proxies [ids] with [transform]. */
    private fun editExtraProxies(ids: Collection<String>, transform: (ExtraProxy) -> ExtraProxy) =
        saveSettings { s -> s.copy(extraProxies = s.extraProxies.map { if (it.id in ids) transform(it) else it }) }

    /** Adds an extra proxy on the first free port from 10810, bound to the selected or the first server. */
    fun addExtraProxy() = saveSettings { s ->
        val taken = s.extraProxies.map { it.port }.toSet() + s.socksPort + s.httpPort
        val proxy = ExtraProxy(UUID.randomUUID().toString().take(8), port = generateSequence(10810) { it + 1 }.first { it !in taken })
        val server = selectedServer() ?: extraProxyServers().firstOrNull()
        s.copy(extraProxies = s.extraProxies + (server?.let { bound(proxy, it) } ?: proxy))
    }

    /** Removes the extra proxy [id]. */
    fun removeExtraProxy(id: String) = saveSettings { s -> s.copy(extraProxies = s.extraProxies.filter { it.id != id }) }

    /** Replaces the extra proxy [id] with [transform] of it. */
    fun updateExtraProxy(id: String, transform: (ExtraProxy) -> ExtraProxy) = editExtraProxies(listOf(id), transform)

    /** Turns the proxies [ids] on or off. */
    fun enableExtraProxies(ids: Collection<String>, enabled: Boolean) = editExtraProxies(ids) { it.copy(enabled = enabled) }

    /** Binds the proxies [ids] to the server [serverId]. */
    fun bindExtraProxies(ids: Collection<String>, serverId: String) {
        val server = extraProxyServers().firstOrNull { it.id == serverId } ?: return
        editExtraProxies(ids) { bound(it, server) }
    }

    /** Rebinds the proxies [ids] to a server of the country [flag] of the same kind. */
    fun bindExtraProxyCountry(ids: Collection<String>, flag: String) {
        val candidates = extraProxyServers().filter { Failover.country(it) == flag }
        editExtraProxies(ids) { p ->
            val current = extraProxyServer(p)
            val target = if (current == null) candidates.firstOrNull() else extraProxyCountryTarget(current, candidates)
            target?.let { bound(p, it) } ?: p
        }
    }

    /** The selected server, or null. */
    fun selectedServer(): Server? = extraProxyServers().firstOrNull { it.id == settings.value.selectedServerId }

    /** Selects the server [serverId]; a live connection moves to it. */
    fun select(serverId: String) {
        saveSettings { it.copy(selectedServerId = serverId) }
        if (state.value is VpnState.Connected) scope.launch { restart() }
    }

    /** The next favorite server after the selected one, or null. */
    fun nextFavorite(): Server? {
        val s = settings.value
        val id = QuickSwitch.next(s.proxyOrder, s.favorites, s.selectedServerId) ?: return null
        return extraProxyServers().firstOrNull { it.id == id }
    }

    /**
     * Connects to the selected server: builds the Xray config from the tunnel settings, pins the
     * server names that resolve to their addresses and starts the core; ends Connected or Failed.
     */
    suspend fun connect() {
        val server = selectedServer() ?: run {
            _state.value = VpnState.Failed(tr("Сначала выбери сервер"), retryable = false)
            return
        }
        _state.value = VpnState.Connecting
        val started = now()
        try {
            val config = XrayConfigBuilder.build(settings.value.tunnelSettings(), server)
                ?: throw IllegalStateException(tr("Протокол {0} не поддерживается", server.protocol))
            val ips = withContext(Dispatchers.IO) {
                ServerAddressPin.names(config).mapNotNull { n -> runCatching { n to InetAddress.getByName(n).hostAddress }.getOrNull() }.toMap()
            }
            core.start(ServerAddressPin.apply(config, ips))
            _state.value = VpnState.Connected(since = now())
            report(server, (now() - started).coerceAtLeast(1))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = VpnState.Failed(e.message ?: tr("Не удалось подключиться"), retryable = true)
            report(server, -1)
        }
    }

    /** Records a connect outcome: [ms] the handshake time, or −1 on failure. */
    private fun report(server: Server, ms: Long) =
        quality.record("connect", server.host.orEmpty(), server.protocol, ms, platform.networkType(), settings.value.core.name)

    /** Disconnects, back to Idle. */
    suspend fun disconnect() {
        _state.value = VpnState.Disconnecting
        core.stop()
        _state.value = VpnState.Idle
    }

    /** Stops and connects again. */
    suspend fun restart() {
        disconnect()
        connect()
    }

    companion object {
        private const val SETTINGS = "settings.json"

        /** The app's clock, ms. */
        fun now(): Long = System.currentTimeMillis()
    }
}
