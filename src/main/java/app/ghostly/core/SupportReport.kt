/*
 * Builds a plain multi-line text report, one labelled line each for platform details, chosen
 * settings and the current VPN state.
 */
package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.VpnState

/**
 * Human-readable technical diagnostic a user copies into a bug report. Versions and settings only — never
 * keys, tokens, or UUIDs.
 */
fun supportReport(platform: PlatformInfo, settings: AppSettings, state: VpnState): String =
    buildString {
        appendLine("Ghostly support report")
        appendLine("App: ${platform.appVersion}")
        appendLine("OS: ${platform.os} ${platform.osVersion}")
        appendLine("Network: ${platform.networkType()}")
        appendLine("Core: ${settings.core}")
        // Only desktop platforms get the Mode line, so other reports have one line fewer.
        if (platform.isDesktop) appendLine("Mode: ${settings.desktopMode}")
        // Connected is shown by its name alone, and Failed also shows its retryable flag.
        appendLine(
            "VPN: ${
                when (state) {
                    VpnState.Idle -> "idle"
                    VpnState.Connecting -> "connecting"
                    is VpnState.Connected -> "connected"
                    VpnState.Disconnecting -> "disconnecting"
                    is VpnState.Failed -> "failed (retryable=${state.retryable})"
                }
            }",
        )
        // The reconnect, failover, guard and update flags are printed as true or false.
        appendLine("Reconnect: ${settings.autoReconnect}")
        appendLine("Failover: ${settings.autoFailover}")
        appendLine("Guard: ${settings.smartGuard}")
        appendLine("Auto update: ${settings.autoInstallUpdates}")
    }
