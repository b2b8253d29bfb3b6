/*
 * A shared holder that all ghosts and the room read and write.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Everything the room and its ghosts share that is not their own
 *  per-instance motion. */
class NightState {
    /**
     * This is the only snapshot-backed field besides energySource, so changing it is what triggers
     * recomposition.
     */
    var page by mutableStateOf<Any>(Unit)

    /** Home rects of the ghosts, keyed by slot. */
    internal val ghosts = HashMap<Any, Rect>()

    /** Sky anchors, keyed by their holder. */
    internal val skies = HashMap<Any, SkyAnchor>()

    /** Shared ghost motion state. */
    internal val rig = GhostRig()

    /**
     * The plain vars pointer and mouse trigger no recomposition, so readers must poll them each
     * frame.
     */
    internal var pointer: Offset? = null
    internal var mouse = false

    /** The energy reading, taken through a replaceable state source. */
    internal var energySource: State<Float> = mutableFloatStateOf(0f)
    /**
     * Reading energy subscribes to whichever state is installed, but swapping energySource itself
     * is not observed.
     */
    val energy: Float get() = energySource.value
}
