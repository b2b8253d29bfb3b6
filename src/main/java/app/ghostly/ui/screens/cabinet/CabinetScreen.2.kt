/*
 * Draws the header row and the error state of the account cabinet screen with Compose. Header
 * reads the controller's cabinet busy flow and the current CabinetUi. From these it picks the
 * account line and decides whether a refresh control or a bare spinner is shown. ErrorState shows
 * a centered message with a retry button that hands control back through its callback.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetUi
import app.ghostly.i18n.tr
import app.ghostly.ui.Tab
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Spinner
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.nightGhost
import app.ghostly.ui.theme.Ghost

/*
 * Header row: the title, the account line, the refresh control with its busy
 * spinner, and the decorative ghost scene.
 */
@Composable
private fun Header(controller: GhostlyController, ui: CabinetUi?, onClose: (() -> Unit)?) {
    val c = Ghost.colors
    // busy is collected as state so the header recomposes whenever a cabinet operation starts or
    // ends, and any non-null value counts as busy.
    val busy by controller.cabinet.busy.collectAsState()
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
        // The close bubble appears only when a close callback is given, followed by a 12dp gap
        // before the title.
        if (onClose != null) { IconBubble(Icons.Rounded.Close, onClose); Spacer(Modifier.width(12.dp)) }
        // weight(1f) gives the text column whatever width is left beside the optional close bubble
        // and the fixed 92dp ghost box.
        Column(Modifier.weight(1f).padding(start = 4.dp, top = 2.dp)) {
            Text(tr("Аккаунт"), style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For Ready, the Telegram username wins, so username "neo" gives "@neo ·
                // Telegram". Without one it falls back to the login, then to the guest label. Any
                // non-Ready state shows a generic subtitle instead.
                val line = when (ui) {
                    is CabinetUi.Ready -> ui.state.account?.tg?.username?.let { "@$it · Telegram" }
                        ?: ui.state.account?.login ?: tr("Гостевой аккаунт")
                    else -> tr("Подписка, баланс и устройства")
                }
                // The text is weighted and kept to one line with an ellipsis, so a long username
                // cannot push the refresh control out of the row.
                Text(
                    line, Modifier.weight(1f), color = c.ink2, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                )
                // Refresh is offered only once the cabinet is Ready. Before that, a plain spinner
                // appears while busy.
                if (ui is CabinetUi.Ready) {
                    Spacer(Modifier.width(4.dp))
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).hoverSound().clickable {
                            // Plays haptic feedback, then asks the cabinet to refresh. The circle
                            // stays clickable while its spinner is showing.
                            controller.haptic(); controller.cabinet.refresh()
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        // While busy is non-null, the spinner takes the refresh icon's place
                        // inside the same 30dp circle.
                        if (busy != null) Spinner(c.accent, Modifier.size(14.dp))
                        else Icon(Icons.Rounded.Refresh, tr("Обновить"), Modifier.size(16.dp), c.ink3)
                    }
                } else if (busy != null) {
                    Spacer(Modifier.width(10.dp)); Spinner(c.accent, Modifier.size(14.dp))
                }
            }
        }
        // A fixed-size decorative box drawn by nightGhost for the account tab.
        Box(Modifier.size(92.dp).nightGhost(Tab.ACCOUNT, "Ghostly"))
    }
}

@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    val c = Ghost.colors
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Rounded.CloudOff, null, Modifier.size(30.dp), c.ink3)
        Spacer(Modifier.height(10.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium, color = c.ink2, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        OutlineButton(tr("Повторить"), onClick = onRetry)
    }
}
