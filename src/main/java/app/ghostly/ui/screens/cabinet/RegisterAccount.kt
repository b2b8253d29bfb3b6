/*
 * Registers an account from the login and password fields, stores any returned error and closes
 * when there is none.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController

suspend fun registerAccount(controller: GhostlyController, onClose: () -> Unit, login: MutableState<String>, password: MutableState<String>, error: MutableState<String?>) {
    error.value = controller.cabinet.register(login.value, password.value)
    // A null error means success. Any non-null message keeps the screen open.
    if (error.value == null) onClose()
}
