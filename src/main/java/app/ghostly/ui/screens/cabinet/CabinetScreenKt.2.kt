/*
 * Renders the body of a device-list tile inside a Column. A header compares the number of listed
 * devices with the subscription's device limit. Below it is a compact preview of the first
 * devices, each with a desktop or phone icon and a trailing status. The device whose id equals
 * selectedId is highlighted in the accent colour.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.DesktopWindows
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon
import app.ghostly.ui.theme.GhostColors

// Content of the devices plate's tile: a header row with the device count and an optional
// chevron, then up to three device rows separated by thin dividers.
@Composable
private fun ColumnScope.DevicesPlateContent(
    devices: List<Device>, sub: CabinetSub, colors: GhostColors,
    withGroove: Boolean, selectedId: String?,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A positive sub.devices is treated as a cap, so 2 devices against 5 reads "2 of 5". Zero
        // or a negative value shows only the count as unlimited. The count always uses the full
        // list size, not just the rows shown below.
        Text(if (sub.devices > 0) tr("Устройства: {0} из {1}", devices.size, sub.devices) else tr("Устройства: {0}, без лимита", devices.size), color = colors.ink3, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
        // The trailing chevron appears only when withGroove is true, and it has no content
        // description.
        if (withGroove) Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), colors.ink4, false)
    }
    // At most three devices are shown. A divider is drawn before every row except the first, so
    // three rows get two dividers.
    devices.take(3).forEachIndexed { i, d ->
        if (i > 0) Box(Modifier.padding(horizontal = 12.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.06f)))
        // This match drives both the accent tint of the icon and the "this device" label.
        val isThis = d.id == selectedId
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Desktop icon when the OS (or the model, if no OS is known) names a desktop system
            val system = d.os ?: d.model
            // The match is a case-insensitive substring test, so "macOS" or "Ubuntu Linux" picks
            // the desktop icon. Any other text, including an empty one, falls back to the phone
            // icon.
            Icon(
                if (system.contains("Windows", true) || system.contains("mac", true) || system.contains("Linux", true)) Icons.Rounded.DesktopWindows else Icons.Rounded.PhoneAndroid,
                null, Modifier.size(20.dp), if (isThis) colors.accent else colors.ink4, false,
            )
            Spacer(Modifier.width(12.dp))
            // A blank model falls back to the OS, and then to a dash when the OS is null.
            Text(d.model.ifBlank { d.os ?: "—" }, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp), modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Other devices show their ago text, or nothing when it is null. The name's weight
            // leaves this label at its natural width.
            Text(if (isThis) tr("это устройство") else d.ago ?: "", color = if (isThis) colors.accent else colors.ink3, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}
