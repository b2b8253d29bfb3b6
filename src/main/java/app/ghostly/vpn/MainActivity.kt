/*
 * The Android launcher activity: it asks for the notification and VPN permissions and connects to
 * the selected server once the VPN is allowed. It holds no screen of its own (the Compose screens
 * run in the desktop build).
 */
package app.ghostly.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import app.ghostly.core.vpn.VpnState
import app.ghostly.vpn.service.AndroidVpn
import kotlinx.coroutines.launch

/** Главный экран на Android. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
        }
        if (AndroidVpn.needsPermission()) startActivityForResult(VpnService.prepare(this), VPN)
        else connect()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VPN && resultCode == RESULT_OK) connect()
    }

    /** Connects when a server is selected and the VPN is idle or failed (as the notification's button). */
    private fun connect() {
        val app = GhostlyApplication.instance
        val state = app.controller.state.value
        if (app.controller.selectedServer() != null && (state == VpnState.Idle || state is VpnState.Failed)) {
            app.scope.launch { app.controller.connect() }
        }
    }

    private companion object {
        const val VPN = 1
        const val NOTIFICATIONS = 2
    }
}
