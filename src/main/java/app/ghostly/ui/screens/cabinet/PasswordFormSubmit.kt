/*
 * Sends the form's login and password to the cabinet, registering or logging in as the flag
 * chooses.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.account.Cabinet

/** The login+password form's submit call: registers or logs in, then stores the returned error. */
internal suspend fun passwordFormSubmit(register: Boolean, cab: Cabinet, login: MutableState<String>, password: MutableState<String>, error: MutableState<String?>) {
    // Always overwrites, so a null result clears any earlier message.
    error.value = if (register) cab.register(login.value, password.value)
                  else cab.login(login.value, password.value)
}
