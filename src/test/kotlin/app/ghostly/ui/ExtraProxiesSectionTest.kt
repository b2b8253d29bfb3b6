/*
 * The extra proxies section of a real controller whose subscription comes from the backend
 * replacement: adding a proxy, its warning while it shares the main SOCKS port, then switching it
 * off and on again.
 */
package app.ghostly.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.ghostly.ui.screens.ExtraProxiesSection
import app.ghostly.ui.theme.GhostTheme
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ExtraProxiesSectionTest {
    @get:Rule(order = 0) val home = TemporaryFolder()
    @get:Rule(order = 1) val fx = UiFixture(home)
    @get:Rule(order = 2) val rule = createComposeRule()

    @Test
    fun addsAndTogglesAProxy() {
        val sub = fx.backend.addSubscription(fx.backend.addAccount("demo", "demo12345"))
        val controller = fx.controller()
        controller.importSub("${fx.backend.baseUrl}/sub/${sub.id}")
        rule.waitUntil(15_000) { controller.extraProxyServers().isNotEmpty() }
        rule.setContent { GhostTheme { Column { ExtraProxiesSection(controller, "127.0.0.1") } } }
        rule.onNodeWithText("Добавить прокси").performClick()
        rule.waitUntil(5_000) { controller.settings.value.extraProxies.size == 1 }
        rule.awaitText("Германия · VLESS")
        val clash = "Этот порт уже занят другим прокси Ghostly — поставь другой, иначе этот не поднимется"
        rule.onNodeWithText(clash).assertDoesNotExist()
        controller.updateExtraProxy(controller.settings.value.extraProxies.single().id) { it.copy(port = controller.settings.value.socksPort) }
        rule.awaitText(clash)
        // Select the card, then switch it off (a disabled proxy clashes with nothing) and on.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Выключить").performClick()
        rule.waitUntil(5_000) { !controller.settings.value.extraProxies.single().enabled }
        rule.onNodeWithText(clash).assertDoesNotExist()
        rule.onNodeWithText("Включить").performClick()
        rule.waitUntil(5_000) { controller.settings.value.extraProxies.single().enabled }
    }
}
