/*
 * The two inputs of an extra-proxy card: PortField keeps the typed digits and reports each valid
 * port, CredentialField edits the login or password, the password hidden until its eye is tapped.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.Icon
import app.ghostly.ui.theme.Ghost

/** Port input: digits only, up to 5; every value from 1 to 65535 goes to [onChange]. */
@Composable
internal fun PortField(label: String, port: Int, modifier: Modifier = Modifier, onChange: (Int) -> Unit) {
    // Held locally so a half-typed or empty field is not overwritten by the stored port.
    var text by remember(port) { mutableStateOf(port.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { v ->
            val digits = v.filter { it.isDigit() }.take(5)
            text = digits
            digits.toIntOrNull()?.takeIf { it in 1..65535 }?.let(onChange)
        },
        modifier = modifier,
        label = { Text(label) },
        isError = text.toIntOrNull()?.takeIf { it in 1..65535 } == null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** Login or password of a proxy; with [secret] the text is hidden until the eye is tapped. */
@Composable
internal fun CredentialField(
    label: String,
    value: String,
    controller: GhostlyController,
    secret: Boolean = false,
    onChange: (String) -> Unit,
) {
    var shown by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret && !shown) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (secret) {
            {
                IconButton({ controller.haptic(); shown = !shown }) {
                    Icon(if (shown) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, null, tint = Ghost.colors.ink3)
                }
            }
        } else null,
    )
}
