/*
 * The controller's extra proxies and server choice over a temporary data folder: a profile of
 * hand-written share links saved as the app saves it, the settings as the app stores them, and
 * the controller as the desktop program builds it.
 */
package app.ghostly

import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Profile
import app.ghostly.core.model.ProfileContent
import app.ghostly.core.store.FileStore
import app.ghostly.core.store.ProfileStore
import app.ghostly.core.sub.ShareLinks
import app.ghostly.core.vpn.tunnelSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ControllerProxiesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob())

    @After fun stop() = scope.cancel()

    private val de = server("vless://u1@de.invalid:443?type=tcp&security=reality&pbk=k&sid=1&flow=xtls-rprx-vision#🇩🇪 DE")
    private val nlTrojan = server("trojan://pw@nl1.invalid:443?sni=nl1.invalid#🇳🇱 NL trojan")
    private val nlVless = server("vless://u2@nl2.invalid:443?type=tcp&security=reality&pbk=k&sid=2&flow=xtls-rprx-vision#🇳🇱 NL vless")

    private fun server(link: String) = ShareLinks.parse(link)!!

    /** A controller over the temp folder holding one profile of the three servers and [settings]. */
    private fun controller(settings: AppSettings? = null): GhostlyController {
        val files = FileStore(tmp.root)
        ProfileStore(files, null).save(listOf(Profile("p1", "test", null, ProfileContent(listOf(de, nlTrojan, nlVless)))))
        settings?.let { files.save("settings.json", AppSettings.serializer(), it) }
        return desktopController(scope, tmp.root)
    }

    private fun GhostlyController.proxy(id: String) = settings.value.extraProxies.single { it.id == id }

    @Test
    fun addBindRebindEnableRemoveAndSurviveRestart() {
        val c = controller()
        repeat(3) { c.addExtraProxy() }
        val (a, b, d) = c.settings.value.extraProxies
        assertEquals(listOf(10810, 10811, 10812), listOf(a, b, d).map { it.port })
        // Nothing selected: bound to the first server, ready.
        assertTrue(listOf(a, b, d).all { it.ready && it.serverName == de.name && c.extraProxyServer(it) == de })

        // Same kind in the Netherlands: the vless server, not the trojan one listed first.
        c.bindExtraProxyCountry(listOf(a.id), "🇳🇱")
        assertEquals(nlVless, c.extraProxyServer(c.proxy(a.id)))
        c.bindExtraProxies(listOf(b.id), nlTrojan.id)
        assertEquals(nlTrojan.name, c.proxy(b.id).serverName)
        // A proxy without a server is not ready; by country it takes the first server there.
        c.updateExtraProxy(d.id) { it.copy(profileId = null, serverName = null) }
        assertFalse(c.proxy(d.id).ready)
        c.bindExtraProxyCountry(listOf(d.id), "🇳🇱")
        assertEquals(nlTrojan, c.extraProxyServer(c.proxy(d.id)))

        c.enableExtraProxies(listOf(b.id, d.id), false)
        c.removeExtraProxy(d.id)
        assertEquals(listOf(a.id, b.id), c.settings.value.extraProxies.map { it.id })
        assertEquals(listOf(a.id), c.settings.value.tunnelSettings().extraProxies.map { it.id })

        // A new start over the same folder: outbounds are filled again, so the same proxy is ready.
        val again = desktopController(scope, tmp.root)
        assertEquals(c.settings.value, again.settings.value)
        assertEquals(c.settings.value.tunnelSettings(), again.settings.value.tunnelSettings())
        assertTrue(again.proxy(a.id).ready)
    }

    @Test
    fun newProxiesSkipTheMainPorts() {
        val c = controller(AppSettings(socksPort = 10810, httpPort = 10812))
        repeat(2) { c.addExtraProxy() }
        assertEquals(listOf(10811, 10813), c.settings.value.extraProxies.map { it.port })
    }

    @Test
    fun nextFavoriteFollowsTheOrderAndSelectIsSaved() {
        val c = controller(AppSettings(favorites = setOf(de.id, nlVless.id), proxyOrder = listOf(de.id, nlTrojan.id, nlVless.id)))
        assertEquals(null, c.selectedServer())
        assertEquals(de, c.nextFavorite())
        c.select(de.id)
        assertEquals(de, c.selectedServer())
        assertEquals(nlVless, c.nextFavorite())
        c.select(nlVless.id)
        assertEquals(de, c.nextFavorite())
        assertEquals(nlVless, desktopController(scope, tmp.root).selectedServer())
    }
}
