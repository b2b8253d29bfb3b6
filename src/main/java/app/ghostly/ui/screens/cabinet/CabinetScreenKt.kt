/*
 * Renders one subscription card from the account cabinet state, with the remaining time, the plan
 * length and whether a local profile exists.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.ringLeft
import app.ghostly.ui.theme.Ghost

// Card for one subscription: a tile with its details and, when the subscription has hardware
// or devices, the devices plate below it.
@Composable
private fun SubCard(
    controller: GhostlyController,
    state: CabinetState,
    sub: CabinetSub,
    now: Long,
    open: (CabSheet) -> Unit,
    modifier: Modifier,
) {
    val c = Ghost.colors
    val scope = rememberCoroutineScope()
    val (leftLabel, leftCaption) = ringLeft(sub.expiry - now)
    // Falls back to 30 when the plan is unknown or its day count is not positive, so a plan with 0
    // days gives 30.
    val totalDays = state.plan(sub.planId)?.takeIf { it.days > 0 }?.days ?: 30
    // Less than three days left on a time-limited active subscription.
    val expiringSoon = sub.active && !sub.unlimitedTime && sub.expiry - now < 3L * 86_400_000
    val profiles by controller.profiles.collectAsState()
    // Keyed on the collected profiles so the check reruns whenever that flow emits.
    val hasLocalProfile = remember(sub.id, profiles) {
        controller.hasSubscription(sub.id)
    }
    // Non-bot subscriptions are always managed; bot ones only when the state has a bridge.
    val managed = !sub.bot || state.bridge
    Column(modifier.fillMaxWidth()) {
        Tile(Modifier.fillMaxWidth(), radius = 18.dp) {
            SubCard_lambda_3_0(sub, c, hasLocalProfile, controller, managed, state, scope, now, totalDays, expiringSoon, leftLabel, leftCaption, open)
        }
        if (sub.hw.isNotEmpty() || sub.devices > 0) {
            // Remembering the lambda keeps its identity stable until open or sub changes.
            val openSub = remember(open, sub) { { open(CabSheet.SubHw(sub)) } }
            DevicesPlate(controller, sub, managed, openSub)
        }
    }
}
