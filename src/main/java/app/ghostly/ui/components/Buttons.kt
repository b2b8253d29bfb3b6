/*
 * Buttons and switches in the app's colours: the quiet SoftButton, the accent-filled AccentButton,
 * the round IconBubble, the display-only GhostSwitch and the Segmented picker. Every one gives the
 * hand cursor and the hover tick.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.ghostly.ui.theme.Ghost

/** The shared body of the two buttons: an optional icon and a one-line label. */
@Composable
private fun ButtonBody(
    text: String, onClick: () -> Unit, modifier: Modifier, icon: ImageVector?,
    container: Color, content: Color, enabled: Boolean,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 46.dp).hoverSound(),
        enabled = enabled,
        shape = RoundedCornerShape(Radius.control),
        colors = ButtonDefaults.buttonColors(
            containerColor = container, contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.4f), disabledContentColor = content.copy(alpha = 0.5f),
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), content, false)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
    }
}

/** A quiet button on the control surface; [color] tints its label and icon (ink when unspecified). */
@Composable
fun SoftButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = Color.Unspecified,
) {
    val c = Ghost.colors
    ButtonBody(text, onClick, modifier, icon, c.surface3, color.takeOrElse { c.ink }, true)
}

/** The main action of a block, filled with the accent colour. */
@Composable
fun AccentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    val c = Ghost.colors
    ButtonBody(text, onClick, modifier, icon, c.accent, c.accentInk, enabled)
}

/** A round icon button of [size]; [color] tints the icon (ink2 when unspecified). */
@Composable
fun IconBubble(icon: ImageVector, onClick: () -> Unit, size: Dp = 40.dp, color: Color = Color.Unspecified) {
    val c = Ghost.colors
    Box(
        Modifier.size(size).clip(CircleShape).background(c.surface3).hoverSound().clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size * 0.5f), color.takeOrElse { c.ink2 })
    }
}

/** A switch that only shows [checked]; the row or chip around it handles the tap. */
@Composable
fun GhostSwitch(checked: Boolean) {
    val c = Ghost.colors
    Switch(
        checked = checked,
        onCheckedChange = null,
        colors = SwitchDefaults.colors(
            checkedThumbColor = c.accentInk, checkedTrackColor = c.accent,
            uncheckedThumbColor = c.ink3, uncheckedTrackColor = c.surface3, uncheckedBorderColor = c.line,
        ),
    )
}

/** A row of equal segments, one per option; the selected one is highlighted. */
@Composable
fun <T> Segmented(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit, modifier: Modifier = Modifier) {
    val c = Ghost.colors
    val shape = RoundedCornerShape(Radius.control)
    Row(modifier.clip(shape).background(c.surface3).padding(3.dp)) {
        options.forEach { (value, label) ->
            val on = value == selected
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(Radius.control - 3.dp))
                    .background(if (on) c.accent.copy(alpha = 0.28f) else Color.Transparent)
                    .hoverSound().clickable { onSelect(value) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) c.ink else c.ink2, style = MaterialTheme.typography.labelLarge, maxLines = 1)
            }
        }
    }
}
