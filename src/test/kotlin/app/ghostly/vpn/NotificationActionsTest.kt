/*
 * Runs the VPN notification's buttons and its failure notice under Robolectric, as Android does:
 * the real GhostlyApplication builds its controller over the VPN core stand-in, and the buttons'
 * PendingIntents are sent as broadcasts to NotificationActions. Dispatchers.Main is the main looper,
 * so the looper's clock drives the 8 s hold. The test's server is a ServerSocket on 127.0.0.1; the
 * application is created lazily, after Main is set and the profile is stored in its filesDir.
 */
package app.ghostly.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Profile
import app.ghostly.core.model.ProfileContent
import app.ghostly.core.model.Server
import app.ghostly.core.store.FileStore
import app.ghostly.core.store.ProfileStore
import app.ghostly.core.vpn.VpnState
import app.ghostly.vpn.service.NotificationActions
import app.ghostly.vpn.service.VpnNotification
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowVpnService

/** Dispatchers.Main of the tests: the main looper, with delays on the looper's clock. */
@OptIn(InternalCoroutinesApi::class)
private class MainLooperDispatcher : CoroutineDispatcher(), Delay {
    private val handler = Handler(Looper.getMainLooper())

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val resume = Runnable { continuation.resume(Unit) }
        handler.postDelayed(resume, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(resume) }
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NotificationActionsTest {
    /** The reachable server's port: connections are accepted and kept in [accepted]. */
    private val open = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val accepted = CopyOnWriteArrayList<Socket>()
    private lateinit var app: GhostlyApplication

    private val up = vless("up", open.localPort)
    /** A port nobody listens on: connecting there is refused. */
    private val down = vless("down", ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort })

    @Before
    fun setUp() {
        Dispatchers.setMain(MainLooperDispatcher())
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN
        thread(isDaemon = true) { while (true) accepted += runCatching { open.accept() }.getOrNull() ?: break }
    }

    @After
    fun tearDown() {
        if (::app.isInitialized) app.scope.launch { app.controller.disconnect() }.also { idle() }
        open.close()
        accepted.forEach { it.close() }
        Dispatchers.resetMain()
    }

    @Test
    fun connectWithoutServerOpensTheApp() {
        start(AppSettings())
        send(NotificationActions.CONNECT)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun connectWithServerConnects() {
        start(AppSettings(selectedServerId = up.id))
        send(NotificationActions.CONNECT)
        // The server's accept thread may record the connection just after the state changes.
        await { it is VpnState.Connected && accepted.size == 1 }
        // The VPN notification now offers the next favorite and reconnect.
        assertEquals(listOf(NotificationActions.NEXT, NotificationActions.RECONNECT), buttons())
    }

    @Test
    fun nextSelectsTheNextFavorite() {
        start(AppSettings(selectedServerId = up.id, favorites = setOf(up.id, "c"), proxyOrder = listOf(up.id, down.id, "c")))
        send(NotificationActions.NEXT)
        assertEquals("c", app.controller.selectedServer()?.id)
    }

    @Test
    fun reconnectRestarts() {
        connected()
        send(NotificationActions.RECONNECT)
        await { it is VpnState.Connected && accepted.size == 2 }
    }

    @Test
    fun failureNoticeAfterTheHold() {
        connected()
        app.controller.select(down.id) // a live connection moves to the unreachable server
        await { it is VpnState.Failed }
        idleFor(7_900)
        assertNull(failureNotice())
        idleFor(200)
        assertEquals("Нет связи с Test down", assertNotNull(failureNotice()).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun recoveryWithinTheHoldClearsIt() {
        connected()
        app.controller.select(down.id)
        await { it is VpnState.Failed }
        idleFor(3_000)
        app.controller.select(up.id)
        send(NotificationActions.CONNECT)
        await { it is VpnState.Connected }
        idleFor(10_000)
        assertNull(failureNotice())
    }

    @Test
    fun launcherAsksForTheVpnThenConnects() {
        ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE)) // not allowed yet
        start(AppSettings(selectedServerId = up.id))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VpnService.SERVICE_INTERFACE, asked.intent.action)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        await { it is VpnState.Connected }
    }

    /** A vless server named [id] on 127.0.0.1:[port]. */
    private fun vless(id: String, port: Int) =
        Server(id, "Test $id", "vless", "127.0.0.1", port, secret = "00000000-0000-0000-0000-000000000000")

    /** Stores a profile of the servers and [settings] in the app's filesDir, then creates the app. */
    private fun start(settings: AppSettings) {
        val files = FileStore(filesDir())
        ProfileStore(files, null).save(listOf(Profile("test", "Test", content = ProfileContent(listOf(up, down, vless("c", open.localPort))))))
        files.save("settings.json", AppSettings.serializer(), settings)
        app = RuntimeEnvironment.getApplication() as GhostlyApplication
        assertEquals(filesDir(), app.filesDir)
        idle()
    }

    /** The app, connected to [up] through the notification's connect button. */
    private fun connected() {
        start(AppSettings(selectedServerId = up.id))
        send(NotificationActions.CONNECT)
        await { it is VpnState.Connected }
    }

    /**
     * Where Robolectric puts the application's files: the data folder `<package>-dataDir` in the
     * test's temp folder, and without a resource APK the package is `org.robolectric.default`.
     * [start] checks that the application agrees.
     */
    private fun filesDir() =
        File(RuntimeEnvironment.getTempDirectory().createIfNotExists("org.robolectric.default-dataDir").toFile(), "files")

    /** Taps the notification button [action]: its PendingIntent's broadcast reaches the receiver. */
    private fun send(action: String) {
        NotificationActions.intent(app, action).send()
        idle()
    }

    /** Runs the main looper until [done] holds for the VPN state; the core connects on its own thread. */
    private fun await(done: (VpnState) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done(app.controller.state.value)) {
            assertTrue(System.currentTimeMillis() < end, "state stays ${app.controller.state.value}")
            Thread.sleep(10)
            idle()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun failureNotice(): Notification? = notifications().getNotification(VpnNotification.FAILURE_ID)

    /** The actions of the VPN notification's buttons, as the receiver gets them. */
    private fun buttons() = notifications().getNotification(VpnNotification.STATUS_ID).actions
        .map { shadowOf(it.actionIntent).savedIntent.action }
}
