/*
 * Copies one ghost's hover and press flags into the shared rig; calls from any ghost that is not
 * the owner change nothing.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.State

/** Hands the ghost's hover and press states to the shared rig, only when
 *  this ghost is the one that owns it. */
internal fun syncNightGhost(mine: Boolean, night: NightState, hovered: State<Boolean>, pressed: State<Boolean>) {
    if (mine) {
        night.rig.hover = hovered.value
        night.rig.pressed = pressed.value
    }
}
