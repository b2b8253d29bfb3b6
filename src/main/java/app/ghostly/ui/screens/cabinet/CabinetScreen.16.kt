/*
 * Shows a banner for a pending payment and adds a check for whether an order can still be paid.
 * The banner reads a State<PaymentWait?> and remembers the last non-null wait, so it keeps drawing
 * that wait after the state turns null and the surrounding AnimatedVisibility hides it. It shows a
 * spinner, a status headline, a title and amount line, an optional pay link that opens the wait's
 * URL through the controller's platform, and a close button that calls the cabinet's
 * forgetPayment.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Order
import app.ghostly.core.account.PaymentWait
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.Spinner
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.rub
import app.ghostly.ui.components.Radius
import app.ghostly.ui.theme.Ghost

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from inside AnimatedVisibility
 * content.
 */
@Composable
private fun AnimatedVisibilityScope.PaymentBannerContent(
    state: State<PaymentWait?>,
    controller: GhostlyController,
) {
    // Holds the last non-null wait so the banner keeps its content while hiding.
    var lastWait by remember { mutableStateOf(state.value) }
    // The remember initializer runs only once, so this assignment during composition tracks later
    // values; a null value leaves lastWait unchanged.
    state.value?.let { lastWait = it }
    // If no non-null wait has been seen since this composable entered composition, it draws
    // nothing.
    val wait = lastWait ?: return
    val colors = Ghost.colors
    Row(
        Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.card))
            .background(colors.surface2)
            .border(1.dp, colors.accent.copy(alpha = 0.35f), RoundedCornerShape(Radius.card))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner(color = colors.accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the leftover width, so the pay link and close
        // button keep their size and long text is cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                if (wait.status == "paid" || wait.status == "provisioning") {
                    tr("Оплата получена, продлеваю")
                } else {
                    tr("Ждём оплату")
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // A null title and an amount of zero or less are both dropped; for example, title
            // "Pro" with amount 0 gives just "Pro".
            Text(
                listOfNotNull(wait.title, wait.amount.takeIf { it > 0 }?.let(::rub)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The pay link appears only when the wait has a URL.
        wait.url?.let { url ->
            val openCheckout = remember(controller, url) { { controller.platform.openUrl(url) } }
            Text(
                tr("Оплатить"),
                color = colors.accent,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .hoverSound()
                    .clickable(onClick = openCheckout)
                    .padding(8.dp),
            )
        }
        // This composable never clears lastWait itself; dismissing only calls the controller.
        val hidePayment = remember(controller) { { controller.cabinet.forgetPayment() } }
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .hoverSound()
                .clickable(onClick = hidePayment),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Close, tr("Скрыть"), Modifier.size(18.dp), colors.ink3)
        }
    }
}

/**
 * True only when the order is open and has a non-null URL.
 */
fun Order.isOpenPayable(): Boolean = open && url != null
