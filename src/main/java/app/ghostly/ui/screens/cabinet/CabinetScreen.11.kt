/*
 * Renders two pieces of the cabinet screen: an overflow dropdown for one subscription and a
 * referral tile. Both act through GhostlyController, using its platform for clipboard and URL
 * opening and its toast for feedback. The transfer item does not act itself; it passes a
 * CabSheet.Transfer with the subscription id to the caller's open callback. Which menu items
 * appear depends on the subscription's fields and on CabinetState flags.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.i18n.tr
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Tile
import app.ghostly.ui.theme.Ghost

// Overflow menu of a single subscription: copy links, transfer, open its page.
@Composable
private fun SubMenu(controller: GhostlyController, st: CabinetState, sub: CabinetSub, open: (CabSheet) -> Unit) {
    // Menu visibility is remembered per SubMenu instance, and every item clears it before acting,
    // so the menu closes even when the action opens a sheet or leaves the app.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The bubble and the DropdownMenu share this Box, which anchors the menu to the bubble.
        IconBubble(Icons.Rounded.MoreHoriz, { expanded = true }, size = 38.dp)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // With a blank url, a null backup, no page and transfer not allowed, the menu still
            // opens but shows no items.
            if (sub.url.isNotBlank()) {
                DropdownMenuItem(
                    text = { Text(tr("Скопировать ссылку")) },
                    onClick = {
                        expanded = false
                        controller.platform.copyToClipboard(sub.url)
                        controller.toast(tr("Ссылка скопирована"))
                    },
                    leadingIcon = { Icon(Icons.Rounded.ContentCopy, null) },
                )
            }
            // The backup link is copied as is and shows the same toast as the main link.
            sub.backup?.let { backup ->
                DropdownMenuItem(
                    text = { Text(tr("Скопировать резервную ссылку")) },
                    onClick = {
                        expanded = false
                        controller.platform.copyToClipboard(backup)
                        controller.toast(tr("Ссылка скопирована"))
                    },
                    leadingIcon = { Icon(Icons.Rounded.ContentCopy, null) },
                )
            }
            // Bot subscriptions can only be transferred when the bridge is available.
            if (st.fullAccess && sub.active && (!sub.bot || st.bridge)) {
                // Example: fullAccess and active true, bot true, bridge false hides this item;
                // with bot false, bridge is not checked.
                DropdownMenuItem(
                    text = { Text(tr("Передать подписку")) },
                    onClick = {
                        expanded = false
                        open(CabSheet.Transfer(sub.id))
                    },
                    leadingIcon = { Icon(Icons.Rounded.SwapHoriz, null) },
                )
            }
            // Opening the page shows no toast, unlike the copy actions.
            sub.page?.let { page ->
                DropdownMenuItem(
                    text = { Text(tr("Открыть страницу")) },
                    onClick = {
                        expanded = false
                        controller.platform.openUrl(page)
                    },
                    leadingIcon = { Icon(Icons.Rounded.OpenInNew, null) },
                )
            }
        }
    }
}

// Referral tile; tapping it copies the referral link. Not shown without a referral link.
@Composable
private fun ReferralCard(controller: GhostlyController, st: CabinetState, modifier: Modifier) {
    // Returning early emits nothing, so a null ref or a null link leaves no tile.
    val ref = st.ref ?: return
    val link = ref.link ?: return
    val colors = Ghost.colors
    // The tap copies the same link that is passed to the content below.
    Tile(modifier.fillMaxWidth(), 14.dp, {
        controller.platform.copyToClipboard(link)
        controller.toast(tr("Ссылка скопирована"))
    }) {
        ReferralCardContent(colors, controller, link, ref)
    }
}
