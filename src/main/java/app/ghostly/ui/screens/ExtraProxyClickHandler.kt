/*
 * Reads pointer events in the Initial pass, ahead of handlers in later passes, so a modified press
 * can be taken over before ordinary click handling sees it. A matching press passes the proxy id,
 * the row order and the modifier flags to ProxySelection.click and writes the result into the
 * shared selection state.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed

import app.ghostly.core.model.ExtraProxy

/** A primary press with Ctrl/Cmd or Shift held updates the selection (Ctrl/Cmd as the first flag,
 *  Shift as the second). From then on every change is consumed until the pointer is released. */
@OptIn(ExperimentalComposeUiApi::class)
internal class ExtraProxyClickHandler(
    private val proxy: ExtraProxy,
    private val order: List<String>,
    private val selection: MutableState<ProxySelection>,
) {
    suspend fun AwaitPointerEventScope.awaitClicks() {
        // Stays true from a modified press until the gesture ends, so that gesture's moves and its
        // release are consumed too.
        var consumeClick = false
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val mods = event.keyboardModifiers
            if (event.type == PointerEventType.Press &&
                event.buttons.isPrimaryPressed &&
                (mods.isCtrlPressed || mods.isMetaPressed || mods.isShiftPressed)
            ) {
                selection.value = selection.value.click(
                    proxy.id, order, mods.isCtrlPressed || mods.isMetaPressed, mods.isShiftPressed,
                )
                consumeClick = true
            }
            if (consumeClick) {
                event.changes.forEach { it.consume() }
                // The gesture ends on either a Release or no pointer still being down, and the
                // event that ends it is still consumed.
                if (event.type == PointerEventType.Release || event.changes.none { it.pressed }) {
                    consumeClick = false
                }
            }
        }
    }
}
