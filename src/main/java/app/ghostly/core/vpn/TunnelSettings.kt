/*
 * Derives the settings the tunnel actually runs with from the persisted ones. It clears
 * credentials whose auth flag is off and drops all split-app data when split mode is off. Custom
 * app paths survive only for apps still in splitApps, so paths for {a, b} with splitApps {b} keep
 * only b. Extra proxies that are not ready are dropped, and display and feature fields are set to
 * constants, so editing them never changes the result.
 */
package app.ghostly.core.vpn

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.PingMethod
import app.ghostly.core.model.SplitMode

/**
 * Settings are persisted raw; the tunnel always runs from a normalized COPY:
 *  • with the sign-in fields off, credentials aren't used;
 *  • the app split isn't used in mode off;
 *  • only ready extra proxies are kept;
 *  • the remaining fields listed here are reset to fixed values.
 */
fun AppSettings.tunnelSettings(): AppSettings = copy(
    accent = AppSettings().accent,
    pingMethod = PingMethod.PROXY_GET,
    autoPingMethod = PingMethod.PROXY_GET,

    customAppPaths = if (splitMode == SplitMode.OFF) emptySet() else customAppPaths intersect splitApps,
    splitApps = if (splitMode == SplitMode.OFF) emptySet() else splitApps,

    proxyUser = if (proxyAuth) proxyUser else "",
    proxyPass = if (proxyAuth) proxyPass else "",

    extraProxies = extraProxies
        .filter { it.ready }
        .map {
            // Each extra proxy follows the same auth rule as the main proxy, and its country and
            // latency are cleared.
            it.copy(
                user = if (it.auth) it.user else "",
                pass = if (it.auth) it.pass else "",
                country = null,
                latency = null,
            )
        },

    hostRouterEnabled = false,
    hostRouterActive = false,
    presetGeneral = false,
    showNotification = true,
    presetGoogleCloudIp = false,
    ksmLinkBlock = false,
    compactList = false,
    adaptiveNotifications = true,
    batteryOptimizationWhitelistReminder = true,
    showPing = true,
    showFlags = true,
    showSpeed = true,
    showTraffic = true,
    showUptime = true,
    showHints = true,
    pingFamilyA = "",
    sortByPing = false,
    dynamicColor = true,
    animations = true,
    textSizeOffset = 0f,
    amoledBlack = false,
    cornerOffset = 0f,
    hapticFeedback = false,
    pulseSignal = false,
    lastUpdateCheck = 0L,
    betaUpdates = false,
    autoUpdateCheck = true,
    skippedOnboarding = false,
    pingFamilyB = "",
)
