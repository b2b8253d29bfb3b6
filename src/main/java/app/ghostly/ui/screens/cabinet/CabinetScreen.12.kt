/*
 * Renders the referral tile: a text column with either the amount friends have earned or an
 * invitation line, a hint built from the referral percent and cap, and a round share button.
 * Values from Referral pass through tr and rub for display. The button sends a translated message
 * containing shareLink to controller.platform.share.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Referral
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.GhostColors

// Content of the referral card's tile: the earned text, the share hint and the share button.
@Composable
fun referralCardTile(
    colors: GhostColors,
    controller: GhostlyController,
    shareLink: String,
    r: Referral,
    inner: ColumnScope,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all the width left after the 12dp spacer and the 46dp
        // button, so long text ellipsizes or clips instead of pushing the button out of the row.
        Column(Modifier.weight(1f).padding(start = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only a positive earned value shows the amount; zero or a negative value falls back
            // to the invitation line.
            val earned = if (r.earned > 0)
                tr("Друзья принесли {0}", rub(r.earned))
            else
                tr("Приглашайте друзей")
            Text(
                earned,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // The hint fills {0} with r.percent and {1} with rub(r.max). It has no overflow
            // setting, so text beyond two lines is clipped by the default instead of ellipsized.
            Text(
                tr("{0}% от первой оплаты друга придёт вам на баланс, до {1}", r.percent, rub(r.max)),
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp),
                maxLines = 2,
            )
        }
        Spacer(Modifier.width(12.dp))
        // remember keeps one lambda across recompositions and rebuilds it only when controller or
        // shareLink changes; tr runs inside the lambda, so the message is translated at click
        // time.
        val share = remember(controller, shareLink) {
            { controller.platform.share(tr("Ghostly VPN: быстрый VPN без блокировок. Моя ссылка: {0}", shareLink)) }
        }
        // clip comes before background and clickable so the tint and the click ripple both stay
        // inside the circle.
        Box(
            Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = 0.18f))
                .hoverSound()
                .clickable(onClick = share),
            contentAlignment = Alignment.Center,
        ) {
            // The icon tint is the accent colour blended 30% toward white.
            Icon(
                Icons.Rounded.Share,
                tr("Поделиться"),
                Modifier.size(19.dp),
                lerp(colors.accent, Color.White, 0.3f),
            )
        }
    }
}
