/*
 * The Android VPN's entry point the notification actions and the launcher use: whether the user
 * still has to allow the app to run a VPN.
 */
package app.ghostly.vpn.service

import android.net.VpnService
import app.ghostly.vpn.GhostlyApplication

/** VPN на Android. */
object AndroidVpn {
    /** The user has not yet allowed the app to run a VPN. */
    fun needsPermission(): Boolean = VpnService.prepare(GhostlyApplication.instance) != null
}
