/*
 * Shows the subscriber cabinet by collecting the cabinet's ui and intent flows and rendering each
 * ui state, with a payment banner drawn on top. One shared sheet state holds the open sheet. It is
 * written by the intent effect, by the per-state content and by the sheet host, so a new value
 * always replaces the open sheet.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetUi
import app.ghostly.ui.components.AmbientMotion

/**
 * Subscriber cabinet over the controller. The surface swaps without enter/exit transitions
 * while the hosting content animates its size to the new state. A pending intent is consumed
 * once the cabinet is neither loading nor idle.
 */
@Composable
fun CabinetScreen(
    controller: GhostlyController,
    contentPadding: PaddingValues,
    wide: Boolean = false,
    onClose: (() -> Unit)? = null,
) {
    val cabinet = controller.cabinet
    val ui by cabinet.ui.collectAsState()
    val intent by cabinet.intent.collectAsState()
    val sheet = remember { mutableStateOf<CabSheet?>(null) }
    // Keyed on Unit, so open runs once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { cabinet.open() }
    // Notify the cabinet whenever the app becomes visible again.
    val visible by AmbientMotion.visible.collectAsState()
    // Keyed on visible, so it reruns on each change. It also fires on first composition if the app
    // is already visible.
    LaunchedEffect(visible) { if (visible) cabinet.onReturn() }

    // Consume a pending intent once the cabinet is neither loading nor idle.
    LaunchedEffect(intent, ui) {
        // The effect restarts whenever intent or ui changes, so an intent that arrives while
        // loading is handled once a later ui state lands.
        val pending = intent ?: return@LaunchedEffect
        val current = ui
        val state = (current as? CabinetUi.Ready)?.state
        // The intent is left pending until this check passes.
        if (current is CabinetUi.Loading || current is CabinetUi.Idle) return@LaunchedEffect
        cabinet.consumeIntent()
        // Without a Ready state, entry is null: "gb" then yields no sheet, while "renew" still
        // opens Renew(null).
        val entry = state?.let { pickSub(it, pending.subId, controller) }
        // An unknown section sets null and closes any open sheet.
        sheet.value = when (pending.section) {
            "gb" -> entry?.let { CabSheet.Gb(it.id) }
            "devices" -> entry?.let { CabSheet.Devices(it.id) }
            "topup" -> state?.let { CabSheet.Topup }
            "renew" -> CabSheet.Renew(entry?.id)
            else -> null
        }
    }

    // The payment banner overlays every state.
    Box(Modifier.fillMaxSize()) {
    // Keying by class means a Ready-to-Ready update recomposes in place; only a state-type change
    // swaps content.
    AnimatedContent(
        targetState = ui,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = { (EnterTransition.None togetherWith ExitTransition.None)
            .using(SizeTransform(clip = false)) },
        contentKey = { it::class },
    ) { state -> cabinetContent(contentPadding, cabinet, controller, wide, onClose, sheet, this, state) }
    // Declared after the content inside the Box, so it draws above it.
    PaymentBanner(
        controller = controller,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(contentPadding.bottomOnly())
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
    }

    // The single sheet host: only one sheet is shown at a time.
    sheet.value?.let { s ->
        CabinetSheetHost(
            controller = controller,
            sheet = s,
            wide = wide,
            onSheetChange = { sheet.value = it },
            onDismiss = { sheet.value = null },
        )
    }
}

/**
 * Keeps only the bottom inset so the banner clears bottom bars without top or side padding.
 */
private fun PaddingValues.bottomOnly(): PaddingValues =
    PaddingValues(bottom = calculateBottomPadding())
