/*
 * PlatformInfo on Android: the app's version from its package, the device from Build, a stable id
 * from ANDROID_ID, the network type from ConnectivityManager, and links, sharing and the clipboard
 * through the system's intents and services.
 */
package app.ghostly.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.ghostly.core.vpn.PlatformInfo
import java.util.TimeZone

/** Платформа Android для [context]. */
class AndroidPlatform(private val context: Context) : PlatformInfo {
    /**
     * Read once when the object is built; a missing versionName becomes an empty string.
     */
    override val appVersion: String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    override val os: String = "Android"
    override val osVersion: String = Build.VERSION.RELEASE
    override val deviceModel: String = Build.MODEL
    /**
     * Read once at construction; a null ANDROID_ID becomes an empty string.
     */
    override val hwid: String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    override val isDesktop: Boolean = false

    override fun networkType(): String {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, reports "none".
        val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return "none"
        // Checks run in this order, so a network with both Wi-Fi and cellular transports reports
        // "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    override fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity,
        // such as the application context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun copyToClipboard(text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Ghostly", text))
    }

    override fun share(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser, not the send intent, carries the new-task flag because it is the activity
        // actually started; a null title leaves the system's default.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The offset is taken at the current instant, so daylight saving time is included; UTC+3 gives
     * 10_800_000 ms / 60_000 = 180.
     */
    override fun utcOffsetMinutes(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
}
