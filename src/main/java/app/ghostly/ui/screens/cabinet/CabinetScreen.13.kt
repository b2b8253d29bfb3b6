/*
 * Draws a row of two equal-width tappable tiles. Each tile, when tapped, triggers haptic feedback
 * and then opens a t.me link to the account's bot with a start parameter of either gift or squad.
 * GrowthCards builds both links from state.botName and gives each tile its icon, labels and click
 * lambda. GrowthTile only lays out a tinted round icon badge above a title and subtitle inside a
 * Tile.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.Tile
import app.ghostly.ui.theme.Ghost

@Composable
private fun GrowthCards(controller: GhostlyController, state: CabinetState, modifier: Modifier) {
    val bot = state.botName
    // Top alignment keeps the tiles' tops level when one subtitle wraps to two lines and the other
    // does not.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both tiles use weight(1f), so each takes half of the row width left after the 10dp gap.
        GrowthTile(
            icon = Icons.Rounded.Redeem,
            title = tr("Подарить другу"),
            sub = tr("Тариф с открыткой"),
            modifier = Modifier.weight(1f),
        ) { controller.haptic(); controller.platform.openUrl("https://t.me/$bot?start=gift") }
        GrowthTile(
            icon = Icons.Rounded.Groups,
            title = tr("Сквад: +7 дней"),
            sub = tr("Оплатите втроём от месяца"),
            modifier = Modifier.weight(1f),
        ) { controller.haptic(); controller.platform.openUrl("https://t.me/$bot?start=squad") }
    }
}

@Composable
private fun GrowthTile(
    icon: ImageVector,
    title: String,
    sub: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Ghost.colors
    Tile(modifier = modifier, cornerRadius = 14.dp, onClick = onClick) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(19.dp), tint = lerp(colors.accent, Color.White, 0.3f))
        }
        Spacer(Modifier.height(10.dp))
        // The title is held to one line with an ellipsis; the subtitle below may take two lines
        // and uses the default overflow.
        Text(title, style = MaterialTheme.typography.titleSmall.copy(fontSize = 14.5.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Text(sub, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp), maxLines = 2)
    }
}
