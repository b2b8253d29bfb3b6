/*
 * The user's settings as stored in settings.json. Every field has a default, so an empty or older
 * file loads, and the defaults equal the fixed values tunnelSettings() sets, so normalizing the
 * defaults changes nothing.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/** Настройки приложения. */
@Serializable
data class AppSettings(
    /** Ядро туннеля. */
    val core: CoreType = CoreType.XRAY,
    /** Режим на компьютере: "proxy" (системный прокси) или другой. */
    val desktopMode: String = "proxy",
    val autoReconnect: Boolean = true,
    val autoFailover: Boolean = true,
    val smartGuard: Boolean = false,
    val autoInstallUpdates: Boolean = false,
    /** Локальные входы ядра. */
    val socksPort: Int = 10808,
    val httpPort: Int = 10809,
    val extraProxies: List<ExtraProxy> = emptyList(),
    /** Акцентный цвет; 0 — цвет по умолчанию. */
    val accent: Int = 0,
    val pingMethod: PingMethod = PingMethod.PROXY_GET,
    val autoPingMethod: PingMethod = PingMethod.PROXY_GET,
    val splitMode: SplitMode = SplitMode.OFF,
    val splitApps: Set<String> = emptySet(),
    val customAppPaths: Set<String> = emptySet(),
    /** Логин и пароль на локальных входах. */
    val proxyAuth: Boolean = false,
    val proxyUser: String = "",
    val proxyPass: String = "",
    val pingFamilyA: String = "",
    val pingFamilyB: String = "",
    val textSizeOffset: Float = 0f,
    val cornerOffset: Float = 0f,
    val lastUpdateCheck: Long = 0L,
    val hostRouterEnabled: Boolean = false,
    val hostRouterActive: Boolean = false,
    val presetGeneral: Boolean = false,
    val presetGoogleCloudIp: Boolean = false,
    val ksmLinkBlock: Boolean = false,
    val showNotification: Boolean = true,
    val adaptiveNotifications: Boolean = true,
    val batteryOptimizationWhitelistReminder: Boolean = true,
    val showPing: Boolean = true,
    val showFlags: Boolean = true,
    val showSpeed: Boolean = true,
    val showTraffic: Boolean = true,
    val showUptime: Boolean = true,
    val showHints: Boolean = true,
    val compactList: Boolean = false,
    val sortByPing: Boolean = false,
    val dynamicColor: Boolean = true,
    val animations: Boolean = true,
    val amoledBlack: Boolean = false,
    val hapticFeedback: Boolean = false,
    val pulseSignal: Boolean = false,
    val betaUpdates: Boolean = false,
    val autoUpdateCheck: Boolean = true,
    val skippedOnboarding: Boolean = false,
    /** Выбранный сервер; null — не выбран. */
    val selectedServerId: String? = null,
    /** Избранные серверы. */
    val favorites: Set<String> = emptySet(),
    /** Порядок серверов в списке, для перебора избранных. */
    val proxyOrder: List<String> = emptyList(),
    /** Отправлять анонимные отчёты о качестве соединения. */
    val qualityReports: Boolean = false,
)
