/*
 * Turns taps on the VPN notification's buttons into calls on the application's controller, and
 * separately watches the controller's state to post or clear a failure notice. Both paths run on
 * one main-thread coroutine scope held in the companion object. intent builds the PendingIntent a
 * button fires, and onReceive dispatches that broadcast by its action. watchFailures must be
 * called once to start collecting state, and it keeps collecting for as long as the scope lives.
 */
package app.ghostly.vpn.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ghostly.core.vpn.VpnState
import app.ghostly.vpn.GhostlyApplication
import app.ghostly.vpn.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Handles the actions on the VPN notification (connect, skip to the next
 * favorite server, reconnect) without opening the app.
 */
class NotificationActions : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val controller = GhostlyApplication.instance.controller
        // goAsync keeps the broadcast alive after onReceive returns, so the launched coroutine can
        // finish its work; the finally block releases it even if a controller call throws.
        val pending = goAsync()
        scope.launch {
            try {
                when (intent.action) {
                    CONNECT -> {
                        if (AndroidVpn.needsPermission() ||
                            controller.selectedServer() == null
                        ) {
                            // No permission yet, or no server chosen yet — open
                            // the app so the user can pick one and authorise.
                            context.startActivity(
                                Intent(context, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } else {
                            // Any earlier failure notice is removed before the new connection
                            // attempt starts.
                            VpnNotification.clearFailure(context)
                            controller.connect()
                        }
                    }
                    // If nextFavorite returns null, nothing is selected and the tap has no effect.
                    NEXT -> controller.nextFavorite()?.let { controller.select(it.id) }
                    RECONNECT -> controller.restart()
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val CONNECT = "app.ghostly.vpn.NOTIF_CONNECT"
        const val NEXT = "app.ghostly.vpn.NOTIF_NEXT"
        const val RECONNECT = "app.ghostly.vpn.NOTIF_RECONNECT"

        /** How long a failure must persist before it is shown in the notification. */
        private const val FAILURE_HOLD_MS = 8_000L

        /** Shared scope for the notification actions and the failure watcher. */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /**
         * Each action string gets its own request code from hashCode, and FLAG_IMMUTABLE stops the
         * intent from being changed after it is handed to the notification.
         */
        fun intent(context: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            Intent(context, NotificationActions::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        /**
         * Watches the connection for failures after it has been up and surfaces
         * them in the notification. Transient blips are absorbed by holding the
         * failure for a few seconds — if it hasn't cleared, it's a real issue.
         */
        fun watchFailures(context: Context) {
            val app = context.applicationContext
            val controller = GhostlyApplication.instance.controller
            // This flag persists across emissions and is set only by Connected, so a Failed state
            // before any successful connection never shows a notice.
            var wasConnected = false
            scope.launch {
                // collectLatest cancels the pending hold if the state moves on.
                controller.state.collectLatest { state ->
                    when {
                        state is VpnState.Connected -> {
                            wasConnected = true
                            VpnNotification.clearFailure(app)
                        }
                        state is VpnState.Failed && wasConnected -> {
                            // collectLatest cancels this block on the next emission, so the notice
                            // appears only if Failed stays the latest state for the full 8
                            // seconds; for example, Failed followed by Connected at 3 seconds
                            // cancels the delay and clears the notice instead.
                            delay(FAILURE_HOLD_MS) // still failing after the hold → real
                            // After one notice is shown, a later Failed is not reported again
                            // until Connected has been seen once more.
                            wasConnected = false
                            VpnNotification.showFailure(
                                app,
                                controller.selectedServer()?.name,
                                state.message,
                            )
                        }
                        // Idle resets the tracking and removes any notice already shown.
                        state == VpnState.Idle -> {
                            wasConnected = false
                            VpnNotification.clearFailure(app)
                        }
                        else -> Unit
                    }
                }
            }
        }
    }
}
