/*
 * The VPN notification and its failure notice, in one channel. show keeps the VPN notification in
 * step with the connection state, with the buttons NotificationActions handles: connect while idle
 * or failed, next favorite and reconnect while connected. The failure notice, under its own id, is
 * shown when a connection that was up keeps failing and cleared when it recovers. The icons are
 * the system's own, so the app needs no resources.
 */
package app.ghostly.vpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import app.ghostly.vpn.MainActivity
import app.ghostly.vpn.service.NotificationActions.Companion.CONNECT
import app.ghostly.vpn.service.NotificationActions.Companion.NEXT
import app.ghostly.vpn.service.NotificationActions.Companion.RECONNECT

/** Уведомление VPN. */
object VpnNotification {
    private const val CHANNEL = "vpn"
    /** The id of the VPN notification. */
    const val STATUS_ID = 1
    /** The id of the failure notice. */
    const val FAILURE_ID = 2

    /** Shows the VPN notification for [state], with the buttons that state allows. */
    fun show(context: Context, state: VpnState) {
        val builder = builder(context, android.R.drawable.ic_lock_lock)
            .setOngoing(state is VpnState.Connected)
            .setContentTitle(
                when (state) {
                    VpnState.Idle -> tr("VPN отключён")
                    VpnState.Connecting -> tr("Подключение…")
                    is VpnState.Connected -> tr("VPN подключён")
                    VpnState.Disconnecting -> tr("Отключение…")
                    is VpnState.Failed -> tr("Не удалось подключиться")
                },
            )
        if (state is VpnState.Failed) builder.setContentText(state.message)
        when (state) {
            VpnState.Idle, is VpnState.Failed ->
                builder.addAction(action(context, android.R.drawable.ic_media_play, tr("Подключить"), CONNECT))
            is VpnState.Connected -> builder
                .addAction(action(context, android.R.drawable.ic_media_next, tr("Следующий"), NEXT))
                .addAction(action(context, android.R.drawable.ic_popup_sync, tr("Переподключить"), RECONNECT))
            else -> Unit
        }
        manager(context).notify(STATUS_ID, builder.build())
    }

    /** Shows that the connection to [server] failed with [message]. */
    fun showFailure(context: Context, server: String?, message: String) {
        val notice = builder(context, android.R.drawable.stat_notify_error)
            .setContentTitle(if (server != null) tr("Нет связи с {0}", server) else tr("Нет связи с сервером"))
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        manager(context).notify(FAILURE_ID, notice)
    }

    /** Removes the failure notice, if one is shown. */
    fun clearFailure(context: Context) {
        manager(context).cancel(FAILURE_ID)
    }

    /** A notification of the channel with [icon] that opens the app when tapped. */
    private fun builder(context: Context, icon: Int): Notification.Builder {
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(context, CHANNEL).setSmallIcon(icon).setContentIntent(open)
    }

    /** The button [title] that sends [action] to NotificationActions. */
    private fun action(context: Context, icon: Int, title: String, action: String): Notification.Action {
        val tap = NotificationActions.intent(context, action)
        return Notification.Action.Builder(Icon.createWithResource(context, icon), title, tap).build()
    }

    /** The notification manager, with the channel created (creating it again changes nothing). */
    private fun manager(context: Context): NotificationManager =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        }
}
