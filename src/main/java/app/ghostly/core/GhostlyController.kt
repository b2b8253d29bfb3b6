/*
 * The app's one controller: it holds the settings (settings.json), the subscription profiles
 * (profiles.json through ProfileStore) and the VPN state as StateFlows, builds the account Cabinet
 * over the same files, and hands toasts and haptics to the window as flows. The screens and the
 * Android pieces call it; the subscription work (#3) and the proxy and connection work (#4) are
 * still to come.
 */
package app.ghostly.core

import app.ghostly.core.account.Cabinet
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.store.FileStore
import app.ghostly.core.store.ProfileStore
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Контроллер приложения: настройки, профили, состояние VPN и кабинет. */
class GhostlyController(
    val platform: PlatformInfo,
    private val files: FileStore,
    private val scope: CoroutineScope,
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
        val next = transform(_settings.value)
        _settings.value = next
        files.save(SETTINGS, AppSettings.serializer(), next)
    }

    /** The profile of the Ghostly subscription (its link is on one of our domains), if imported. */
    fun ghostlyProfile(): Profile? = profiles.value.firstOrNull { p -> p.url?.let(GhostlyDomains::isOurs) == true }

    /** The app holds a profile of the subscription [subId]. */
    fun hasSubscription(subId: String): Boolean = profiles.value.any { p -> p.url?.let(Cabinet::subIdOf) == subId }

    /** Imports the subscription at [url] as a profile. */
    fun importSub(url: String): Unit = TODO("#3")

    /** Fetches the profile of the subscription [subId] again. */
    fun refreshSub(subId: String): Unit = TODO("#3")

    /** Turns on the trial through the cabinet. */
    suspend fun createTrial() {
        cabinet.trial()
    }

    /** Signs out of the account. */
    fun logout() {
        cabinet.logout()
    }

    /** Opens the account on the site. */
    fun openAccountOnSite() {
        platform.openUrl(cabinet.api.bases().first() + "#cabinet")
    }

    /** The servers of all profiles, to bind extra proxies to. */
    fun extraProxyServers(): List<Server> = TODO("#4")

    /** The server [proxy] is bound to, or null. */
    fun extraProxyServer(proxy: ExtraProxy): Server? = TODO("#4")

    /** Adds an extra proxy on a free port. */
    fun addExtraProxy(): Unit = TODO("#4")

    /** Removes the extra proxy [id]. */
    fun removeExtraProxy(id: String): Unit = TODO("#4")

    /** Replaces the extra proxy [id] with [transform] of it. */
    fun updateExtraProxy(id: String, transform: (ExtraProxy) -> ExtraProxy): Unit = TODO("#4")

    /** Turns the proxies [ids] on or off. */
    fun enableExtraProxies(ids: Collection<String>, enabled: Boolean): Unit = TODO("#4")

    /** Binds the proxies [ids] to the server [serverId]. */
    fun bindExtraProxies(ids: Collection<String>, serverId: String): Unit = TODO("#4")

    /** Rebinds the proxies [ids] to a server of the country [flag] of the same kind. */
    fun bindExtraProxyCountry(ids: Collection<String>, flag: String): Unit = TODO("#4")

    /** The selected server, or null. */
    fun selectedServer(): Server? = TODO("#4")

    /** Selects the server [serverId]. */
    fun select(serverId: String): Unit = TODO("#4")

    /** The next favorite server after the selected one, or null. */
    fun nextFavorite(): Server? = TODO("#4")

    /** Connects to the selected server. */
    fun connect(): Unit = TODO("#4")

    /** Stops and connects again. */
    fun restart(): Unit = TODO("#4")

    companion object {
        private const val SETTINGS = "settings.json"

        /** The app's clock, ms. */
        fun now(): Long = System.currentTimeMillis()
    }
}
