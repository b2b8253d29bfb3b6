/*
 * The Android application: it creates the app's one GhostlyController (Android platform, files in
 * filesDir, the VPN core stand-in, a main-thread scope), starts the notification's failure watcher
 * once and keeps the VPN notification current from the controller's state.
 */
package app.ghostly.vpn

import android.app.Application
import app.ghostly.core.GhostlyController
import app.ghostly.core.store.FileStore
import app.ghostly.stubs.CoreStandIn
import app.ghostly.vpn.service.NotificationActions
import app.ghostly.vpn.service.VpnNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Приложение на Android. */
class GhostlyApplication : Application() {
    /** The app's main-thread scope: the controller and the activity work in it. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The app's one controller. */
    lateinit var controller: GhostlyController
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        controller = GhostlyController(AndroidPlatform(this), FileStore(filesDir), scope, CoreStandIn())
        NotificationActions.watchFailures(this)
        scope.launch { controller.state.collect { VpnNotification.show(this@GhostlyApplication, it) } }
    }

    companion object {
        /** The running application. */
        lateinit var instance: GhostlyApplication
    }
}
