/*
 * Submits the one-time code; its result replaces the error state, so null clears a stale message.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.account.Cabinet

/** Sends the entered one-time code and stores the returned error. */
internal suspend fun signInBodyTotpSubmit(cab: Cabinet, code: MutableState<String>, error: MutableState<String?>) {
    error.value = cab.totp(code.value)
}
