/*
 * Panels and rows the screens are built from: Tile and GlassCard (a rounded column on the surface
 * colour, clickable when given onClick), the loading Skeleton, block and section titles, and the
 * settings rows with a trailing slot or a switch.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.ghostly.ui.theme.Ghost

/** A rounded panel on the surface colour; its content stacks as a column. Clickable when [onClick] is given. */
@Composable
fun Tile(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    radius: Dp = Radius.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Ghost.colors
    val shape = RoundedCornerShape(radius)
    Column(
        modifier
            .clip(shape)
            .background(c.surface2)
            .border(1.dp, c.hairline, shape)
            .then(if (onClick != null) Modifier.hoverSound().clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** The settings screen's panel: a [Tile] with the card radius. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = Tile(modifier, padding, onClick, Radius.card, content)

/** A softly pulsing placeholder block shown while content loads. */
@Composable
fun Skeleton(modifier: Modifier, radius: Dp) {
    val pulse by rememberInfiniteTransition().animateFloat(
        0.45f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse),
    )
    Box(modifier.graphicsLayer { alpha = pulse }.clip(RoundedCornerShape(radius)).background(Ghost.colors.surface2))
}

/** Heading above a block of the cabinet, with an optional trailing slot on the right. */
@Composable
fun BlockTitle(title: String, trailing: (@Composable RowScope.() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 22.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        trailing?.invoke(this)
    }
}

/** Heading of a settings section. */
@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(6.dp, 18.dp, 6.dp, 8.dp), style = MaterialTheme.typography.titleLarge)
}

/** One settings row: icon, title with an optional subtitle, and an optional trailing slot. */
@Composable
fun SettingRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val c = Ghost.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.control))
            .then(if (onClick != null) Modifier.hoverSound().clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), c.accent)
            Spacer(Modifier.width(14.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = c.ink, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, color = c.ink3, style = MaterialTheme.typography.bodySmall) }
        }
        trailing?.invoke(this)
    }
}

/** A settings row with a switch; tapping anywhere on the row reports the flipped value. */
@Composable
fun ToggleRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    icon: ImageVector? = null,
    onChange: (Boolean) -> Unit,
) {
    SettingRow(title, subtitle, icon, onClick = { onChange(!checked) }) { GhostSwitch(checked) }
}
