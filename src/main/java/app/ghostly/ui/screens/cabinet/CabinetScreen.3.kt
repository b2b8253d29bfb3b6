/*
 * Provides three private pieces of the cabinet screen, one for the loaded balance, one for the
 * loading state and one for a failed load. The balance row formats the balance with rub and
 * animates it with RollingText. Its top-up button does not top up by itself: it gives haptic
 * feedback and then asks the caller's open callback to show the Topup sheet.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.RollingText
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Skeleton
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost

/** Balance with a rolling amount on the left and a top-up button on the right. */
@Composable
private fun BalanceRow(controller: GhostlyController, st: CabinetState, open: (CabSheet) -> Unit) {
    val c = Ghost.colors
    // Bottom alignment lines the button up with the foot of the large amount, and the button's 6
    // dp bottom padding lifts it slightly off that edge.
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 18.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // The weight makes the label and amount take all the width the button leaves, which pushes
        // the button to the right end.
        Column(Modifier.weight(1f)) {
            Text(tr("Баланс"), color = c.ink2, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            // Tabular figures keep the digits from jumping while the amount rolls
            RollingText(
                rub(st.balance),
                style = MaterialTheme.typography.displayLarge.copy(fontFeatureSettings = "tnum")
            )
        }
        // Remembering the click lambda keyed on controller and open keeps the same instance across
        // recompositions until either of them changes.
        SoftButton(
            tr("Пополнить"),
            remember(controller, open) {
                {
                    controller.haptic()
                    open(CabSheet.Topup)
                }
            },
            Modifier.padding(bottom = 6.dp)
        )
    }
}

/** Skeleton placeholders shown while the cabinet is loading. */
@Composable
private fun LoadingBody() {
    Column(
        Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Skeleton(Modifier.fillMaxWidth().height(128.dp), Radius.card)
        Skeleton(Modifier.fillMaxWidth().height(260.dp), Radius.card)
        Skeleton(Modifier.fillMaxWidth().height(110.dp), Radius.card)
    }
}

/** Error tile with the failure message and a retry action. */
@Composable
private fun FailedBody(message: String, retry: () -> Unit) {
    Tile(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // Unlike the button labels, the message is shown exactly as given and does not pass
        // through tr.
        Text(message, color = Ghost.colors.ink2, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        SoftButton(tr("Повторить"), retry)
    }
}
