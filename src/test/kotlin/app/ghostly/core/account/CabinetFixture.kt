/*
 * What the cabinet job tests share: the backend replacement in-process on a free port, a temporary
 * data folder, and the app's controller over both as the desktop program builds it (pointed at the
 * backend through `ghostly.cabinet`), with the toasts and haptics it emits collected; helpers to
 * sign in, to import a subscription into the app and to await a state with a timeout.
 */
package app.ghostly.core.account

import app.ghostly.core.GhostlyController
import app.ghostly.core.vpn.Haptic
import app.ghostly.desktopController
import app.ghostly.stubs.Backend
import app.ghostly.stubs.WebAccount
import app.ghostly.stubs.WebSub
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertNull
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder

/** The backend, the data folder and the controllers of one test; all are closed after it. */
class CabinetFixture : ExternalResource() {
    private val home = TemporaryFolder()
    private val scopes = mutableListOf<CoroutineScope>()
    lateinit var backend: Backend
    /** The app's controller; [restartApp] replaces it. */
    lateinit var controller: GhostlyController
    val cabinet: Cabinet get() = controller.cabinet
    /** Every haptic and toast the controllers emitted, oldest first. */
    val haptics = CopyOnWriteArrayList<Haptic>()
    val toasts = CopyOnWriteArrayList<String>()

    override fun before() {
        home.create()
        backend = Backend().start()
        System.setProperty("ghostly.cabinet", backend.baseUrl)
        restartApp()
    }

    override fun after() {
        scopes.forEach { it.cancel() }
        backend.close()
        System.clearProperty("ghostly.cabinet")
        home.delete()
    }

    /** A new controller over the same data folder, as when the program starts again; one UI thread. */
    fun restartApp(): GhostlyController {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)).also { scopes += it }
        controller = desktopController(scope, home.root)
        val c = controller
        scope.launch(start = CoroutineStart.UNDISPATCHED) { c.haptics.collect { haptics += it } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { c.toasts.collect { toasts += it } }
        return c
    }

    /** Seeds an account holding [balance], set by the test, and signs in with its password; the
     *  cabinet ends Ready with it. */
    suspend fun signIn(login: String, balance: Int = 0): WebAccount {
        val acc = backend.addAccount(login, PASSWORD).also { backend.edit { it.balance = balance } }
        assertNull(cabinet.login(login, PASSWORD))
        ready { it.account?.id == acc.id }
        return acc
    }

    /** The first value of [flow] that [pick] maps to non-null, within [ms]. */
    suspend fun <T, R : Any> until(flow: StateFlow<T>, what: String, ms: Long = 20_000, pick: (T) -> R?): R =
        withTimeoutOrNull(ms) { flow.mapNotNull(pick).first() } ?: fail("no $what within $ms ms; now ${flow.value}")

    /** Polls [check] until it gives non-null, within [ms]. */
    suspend fun <R : Any> until(what: String, ms: Long = 20_000, check: () -> R?): R =
        withTimeoutOrNull(ms) { while (true) { check()?.let { return@withTimeoutOrNull it }; delay(50) }; null }
            ?: fail("no $what within $ms ms")

    /** The cabinet's state once it is Ready and [pred] holds. */
    suspend fun ready(pred: (CabinetState) -> Boolean = { true }): CabinetState =
        until(cabinet.ui, "Ready state") { (it as? CabinetUi.Ready)?.state?.takeIf(pred) }

    /** The signed-out screen, once the cabinet shows it. */
    suspend fun signedOut(): CabinetUi.SignedOut = until(cabinet.ui, "SignedOut") { it as? CabinetUi.SignedOut }

    /** Waits for the haptic [kind]. */
    suspend fun haptic(kind: Haptic) = until("haptic $kind") { kind.takeIf { it in haptics } }

    /** Waits for a toast with [text]. */
    suspend fun toast(text: String) = until("toast '$text' (toasts: $toasts)") { toasts.firstOrNull { text in it } }

    /** The subscription [id] as the loaded cabinet shows it. */
    fun sub(id: String): CabinetSub = cabinet.state!!.subs.first { it.id == id }

    /** The feed link of [sub]. */
    fun url(sub: WebSub) = "${backend.baseUrl}/sub/${sub.id}"

    /** Imports [sub] into the app through the controller and waits for its profile. */
    suspend fun importToApp(sub: WebSub) {
        controller.importSub(url(sub))
        inApp(url(sub))
    }

    /** Waits until the app holds the profile of the subscription link [url]. */
    suspend fun inApp(url: String) = until(controller.profiles, "profile of $url") { ps -> ps.firstOrNull { it.url == url } }

    /** Marks the order [id] paid, as only a test may (the billing stand-in never pays). */
    fun pay(id: String) = backend.edit { orders.getValue(id).status = "paid" }

    companion object {
        const val PASSWORD = "password1"

        /** A plain GET of [url], as a browser or a tap opens it: the status and the body. */
        fun open(url: String): Pair<Int, String> = HttpClient.newHttpClient()
            .send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
            .let { it.statusCode() to it.body() }
    }
}
