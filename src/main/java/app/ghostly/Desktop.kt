/*
 * The desktop platform: the app and machine identity from the JVM (version, OS, host name, a
 * device id kept in the data folder), the browser and clipboard through AWT when there is a
 * display, and the data folder itself (the system property ghostly.home, else ~/.ghostly).
 * desktopController builds the app's controller as the desktop program runs it.
 */
package app.ghostly

import app.ghostly.core.GhostlyController
import app.ghostly.core.store.FileStore
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.VpnCore
import app.ghostly.i18n.tr
import app.ghostly.stubs.CoreStandIn
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/** Платформа компьютера; [home] — папка данных приложения. */
class DesktopPlatform(private val home: File) : PlatformInfo {
    override val appVersion: String = DesktopPlatform::class.java.`package`?.implementationVersion ?: "1.0.0"
    override val os: String = System.getProperty("os.name").orEmpty()
    override val osVersion: String = System.getProperty("os.version").orEmpty()
    override val deviceModel: String by lazy {
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: System.getProperty("os.arch").orEmpty()
    }

    /** A random id made once and kept in `<home>/hwid`. */
    override val hwid: String by lazy {
        val file = File(home, "hwid")
        file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { home.mkdirs(); file.writeText(it) }
    }
    override val isDesktop: Boolean = true

    /** What [share] does after copying the text, e.g. show a toast. */
    var onShare: (String) -> Unit = {}

    override fun networkType(): String = "ethernet"

    override fun openUrl(url: String) {
        runCatching {
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(URI(url))
            }
        }
    }

    override fun copyToClipboard(text: String) {
        // Without a display AWT throws; there is no clipboard then.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    /** Copies [text] to the clipboard, then calls [onShare]. */
    override fun share(text: String) {
        copyToClipboard(text)
        onShare(text)
    }

    override fun utcOffsetMinutes(): Int = ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds / 60
}

/** The data folder: the system property ghostly.home, else ~/.ghostly. */
fun ghostlyHome(): File = System.getProperty("ghostly.home")?.let(::File) ?: File(System.getProperty("user.home"), ".ghostly")

/** The app's controller on this computer, with its files in [home] and [core] (the VPN core stand-in). */
fun desktopController(scope: CoroutineScope, home: File = ghostlyHome(), core: VpnCore = CoreStandIn()): GhostlyController {
    val platform = DesktopPlatform(home)
    return GhostlyController(platform, FileStore(home), scope, core).also { c ->
        platform.onShare = { c.toast(tr("Скопировано")) }
    }
}
