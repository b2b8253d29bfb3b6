/*
 * Runs forever inside a pointer input block, turning each event's first pointer into the shared
 * night state: whether it is a mouse, and its room-space position.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

/** Tracks the first pointer of each event: records whether it is a mouse
 *  and its position in room space, or null when it leaves or a touch is
 *  not pressed. */
internal suspend fun AwaitPointerEventScope.trackNightPointer(night: NightState, origin: MutableState<Offset>) {
    while (true) {
        // The Initial pass sees each event before child handlers, and nothing is consumed here.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull() ?: continue
        val mouse = change.type == PointerType.Mouse
        night.mouse = mouse
        night.pointer =
            if (event.type == PointerEventType.Exit || (!mouse && !change.pressed)) {
                null
            } else {
                // Adding origin turns the node-local position into room coordinates.
                change.position + origin.value
            }
    }
}
