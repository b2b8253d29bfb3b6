/*
 * The cabinet screen of a real controller against the backend replacement in-process: signing in
 * by login and password, a top-up through its sheet, the failed state with its retry, and a link
 * given to the app shell.
 */
package app.ghostly.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import app.ghostly.App
import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.rub
import app.ghostly.ui.screens.cabinet.CabinetScreen
import app.ghostly.ui.theme.GhostTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.test.assertNull

class CabinetScreenTest {
    @get:Rule(order = 0) val home = TemporaryFolder()
    @get:Rule(order = 1) val fx = UiFixture(home)
    @get:Rule(order = 2) val rule = createComposeRule()

    private fun show(controller: GhostlyController) =
        rule.setContent { GhostTheme { CabinetScreen(controller, PaddingValues(16.dp)) } }

    @Test
    fun signInByLoginLeadsToReady() {
        fx.backend.addAccount("demo", "demo12345")
        show(fx.controller())
        rule.awaitText("Войти по логину и паролю")
        rule.onNodeWithText("Войти по логину и паролю").performClick()
        rule.onNodeWithText("Логин").performTextInput("demo")
        rule.onNodeWithText("Пароль").performTextInput("demo12345")
        rule.onNodeWithText("Войти").performClick()
        rule.awaitText("Баланс")
        rule.awaitText("demo")
    }

    @Test
    fun topupSheetShowsThePaymentBanner() {
        val controller = signedIn()
        show(controller)
        rule.awaitText("Пополнить")
        rule.onNodeWithText("Пополнить").performClick()
        rule.awaitText("Пополнить баланс")
        rule.onNodeWithText("Пополнить на ${rub(300)}").performClick()
        rule.awaitText("Ждём оплату")
        rule.onNodeWithText("Пополнение баланса · ${rub(300)}").assertExists()
    }

    @Test
    fun failedStateRetries() {
        signedIn()
        fx.backend.close()
        // A second start over the same data folder has the session but no server.
        show(fx.controller())
        rule.awaitText("Нет связи с сервером Ghostly. Проверьте интернет и попробуйте ещё раз")
        rule.onNodeWithText("Кабинет не загрузился").assertExists()
        fx.restartBackend()
        rule.onNodeWithText("Повторить").performClick()
        rule.awaitText("Баланс")
    }

    @Test
    fun appOpensALinkInTheCabinet() {
        val controller = signedIn()
        rule.setContent { App(controller, "ghostly://topup") }
        rule.awaitText("Пополнить на ${rub(300)}")
    }

    /** A controller signed in as a new account `demo`; its session is kept in the data folder. */
    private fun signedIn(): GhostlyController {
        fx.backend.addAccount("demo", "demo12345")
        return fx.controller().also { assertNull(runBlocking { it.cabinet.login("demo", "demo12345") }) }
    }
}
