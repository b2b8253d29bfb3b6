/*
 * The text field of the cabinet forms: a one-line Material 3 outlined field in the app's colours
 * with a label, a hint or an error under it, optional hidden input and a Done action.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import app.ghostly.ui.theme.Ghost

/** One-line input; [error] replaces [hint] under the field and marks it red, [secret] hides the text. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String? = null,
    error: String? = null,
    secret: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onDone: (() -> Unit)? = null,
) {
    val c = Ghost.colors
    val under = error ?: hint
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = under?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        singleLine = true,
        shape = RoundedCornerShape(Radius.control),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.ink, unfocusedTextColor = c.ink,
            focusedBorderColor = c.accent, unfocusedBorderColor = c.line,
            focusedLabelColor = c.accent, unfocusedLabelColor = c.ink3,
            focusedSupportingTextColor = c.ink3, unfocusedSupportingTextColor = c.ink3,
            cursorColor = c.accent, errorBorderColor = c.bad, errorLabelColor = c.bad, errorSupportingTextColor = c.bad,
        ),
    )
}
