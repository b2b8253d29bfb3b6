/*
 * What the Compose UI tests share: the backend replacement in-process on a free port, a temporary
 * data folder, and real controllers over both, pointed at the backend through `ghostly.cabinet`.
 */
package app.ghostly.ui

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import app.ghostly.core.GhostlyController
import app.ghostly.desktopController
import app.ghostly.stubs.Backend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder

/** The backend, the data folder and the controllers of one test; all are closed after it. */
class UiFixture(private val home: TemporaryFolder) : ExternalResource() {
    /** The backend replacement; a test may replace it (see [restartBackend]). */
    lateinit var backend: Backend
    private val scopes = mutableListOf<CoroutineScope>()

    override fun before() {
        backend = Backend().start()
        System.setProperty("ghostly.cabinet", backend.baseUrl)
    }

    override fun after() {
        scopes.forEach { it.cancel() }
        backend.close()
        System.clearProperty("ghostly.cabinet")
    }

    /** A new controller over the test's data folder, as the program builds it. */
    fun controller(): GhostlyController =
        CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scopes += it }.let { desktopController(it, home.root) }

    /** Starts a new backend on the same port, carrying over the accounts, sessions and subscriptions. */
    fun restartBackend() {
        val old = backend
        backend = Backend(old.port).start()
        backend.edit { accounts.putAll(old.accounts); sessions.putAll(old.sessions); subs.putAll(old.subs) }
    }
}

/** Waits up to [ms] until a node with exactly [text] exists. */
fun ComposeContentTestRule.awaitText(text: String, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() }
