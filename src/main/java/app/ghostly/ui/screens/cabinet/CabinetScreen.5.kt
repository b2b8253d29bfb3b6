/*
 * Shows the loaded cabinet state. An optional prompt to link this device's unlinked subscription
 * comes first, followed by the profile, open orders, subscriptions, referral, growth, activity and
 * account blocks. The wide flag picks two columns or one. Both layouts hold the same blocks and
 * differ only in grouping, spacing and appear indices. Answers to the prompt go back through the
 * controller's cabinet via answerClaim.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddLink
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.CabinetState
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.appear
import kotlinx.coroutines.delay

@Composable
private fun ReadyBody(controller: GhostlyController, s: CabinetState, wide: Boolean, onOpen: (CabSheet) -> Unit) {
    // Collected as Compose state, so the banner shows or disappears whenever the flow emits a
    // claim or null.
    val claim by controller.cabinet.claim.collectAsState()
    var now by remember { mutableLongStateOf(Cabinet.now()) }
    // The Unit key means this loop starts once, never restarts on recomposition, and is cancelled
    // when the screen leaves composition, so time-based text in SubsBlock moves forward at most
    // every 60 s.
    LaunchedEffect(Unit) { while (true) { delay(60_000); now = Cabinet.now() } }
    // Re-sorted only when s changes. Descending on a Boolean puts true first and keeps the
    // original order within each group, e.g. [A inactive, B active, C inactive] becomes [B, A, C].
    val subs = remember(s) { s.subs.sortedByDescending { x -> x.active } }

    // Claim banner: the subscription on this device isn't linked to any account yet.
    claim?.let { c ->
        Note(
            tr("Подписку «{0}» на этом устройстве ({1}) никто ещё не привязал к аккаунту. Привязать её к вашему?", c.plan.ifBlank { "Ghostly" }, c.device),
            Tone.ACCENT, Modifier.padding(top = 8.dp), Icons.Rounded.AddLink
        )
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons use weight 1f, so each takes half the row.
            SoftButton(tr("Не надо"), onClick = { controller.cabinet.answerClaim(false) }, modifier = Modifier.weight(1f))
            AccentButton(tr("Привязать"), onClick = { controller.cabinet.answerClaim(true) }, modifier = Modifier.weight(1f))
        }
    }

    if (wide) {
        // Wide layout: two columns.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Column(Modifier.weight(1.15f)) {
                ProfileCard(controller, s, onOpen, Modifier.appear(0))
                OpenOrders(controller, s)
                // Gets the sorted list and the ticking now, not the raw s.subs.
                SubsBlock(controller, s, subs, now, onOpen)
            }
            Column(Modifier.weight(1f)) {
                ReferralCard(controller, s, Modifier.padding(top = 0.dp).appear(2))
                GrowthCards(controller, s, Modifier.padding(top = 12.dp).appear(2))
                // ActivityBlock takes no modifier, so the gap above it comes from this spacer.
                Spacer(Modifier.height(12.dp))
                ActivityBlock(s, onOpen)
                AccountBlock(controller, s, onOpen)
            }
        }
    } else {
        // Narrow layout: one column.
        ProfileCard(controller, s, onOpen, Modifier.appear(0))
        OpenOrders(controller, s)
        SubsBlock(controller, s, subs, now, onOpen)
        ReferralCard(controller, s, Modifier.padding(top = 12.dp).appear(3))
        GrowthCards(controller, s, Modifier.padding(top = 12.dp).appear(3))
        ActivityBlock(s, onOpen)
        AccountBlock(controller, s, onOpen)
    }
}
