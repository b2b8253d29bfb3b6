/*
 * Draws the failure body of the cabinet screen: a row with a 56 dp mark beside a fixed title and
 * the caller's message, then a gap and a full-width retry button. The row, spacer and button are
 * emitted as siblings, so the caller's layout decides how they stack.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.GhostMark

// Composable content shown in the failed state: a mark with a title and message
// beside it, and a retry button below.
@Composable
fun failedBodyContent(onRetry: () -> Unit, message: String, columnScope: ColumnScope) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        GhostMark(Modifier.size(56.dp), 0.0f, false)
        Spacer(Modifier.width(14.dp))
        // The text column takes weight 1 in the row, so it gets the width left after the 56 dp
        // mark and 14 dp spacer, and a long message wraps instead of running past the edge.
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = tr("Кабинет не загрузился"),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            // Unlike the title and button label, the message is shown as passed in, without tr.
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    // This composable keeps no state, so every tap goes straight to onRetry and the caller must
    // handle repeated taps.
    AccentButton(
        tr("Повторить"),
        onRetry,
        Modifier.fillMaxWidth(),
        Icons.Rounded.Refresh
    )
}
