/*
 * Holds the ghost's transient interaction state: three Animatables for squish and the two arm
 * waves, plus Compose-observable expression, hover and pressed flags. greet and poke launch
 * coroutines in a scope the caller passes in, so each animation runs concurrently and stops when
 * that scope is cancelled. poke reuses greet for its wave, then sets a random expression and
 * clears it after 900 ms.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.ghostly.ui.theme.Motion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Interaction rig: transient animation and expression state for the ghost. */
class GhostRig {
    val squish = Animatable(0f)   // 0 = relaxed, 1 = compressed
    val waveR = Animatable(0f)    // right arm wave
    val waveL = Animatable(0f)    // left arm wave (both-arms greeting)

    var expr by mutableStateOf(GhostExpr.NONE)
    var hover by mutableStateOf(false)
    var pressed by mutableStateOf(false)
    private var exprReset: Job? = null

    /** One-shot wave: raise the arm(s), hold, settle. */
    fun greet(scope: CoroutineScope, both: Boolean, holdMs: Long) {
        // The right arm always waves and the left only when both is set. Each arm springs up,
        // holds for holdMs, then eases back to 0 over 450 ms.
        scope.launch {
            waveR.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 220f))
            delay(holdMs)
            waveR.animateTo(0f, tween(450, easing = Motion.ease))
        }
        if (both) {
            scope.launch {
                // Its stiffness is 200 against the right arm's 220, so the left arm rises a little
                // more slowly.
                waveL.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 200f))
                delay(holdMs)
                waveL.animateTo(0f, tween(450, easing = Motion.ease))
            }
        }
    }

    /** Random reaction plus squish; also waves unless [reduce] is set. */
    fun poke(scope: CoroutineScope, reduce: Boolean) {
        if (!reduce) greet(scope, both = false, holdMs = 900)
        expr = listOf(GhostExpr.GIGGLE, GhostExpr.WINK, GhostExpr.SURPRISED).random()
        scope.launch {
            // The snap is instant and the spring at damping 0.3 overshoots, so the ghost bounces
            // back past relaxed before it settles.
            squish.snapTo(1f)
            squish.animateTo(0f, spring(dampingRatio = 0.3f, stiffness = 300f))
        }
        // A later poke cancels this reset, so its own expression lasts the full 900 ms.
        exprReset?.cancel()
        exprReset = scope.launch {
            delay(900)
            expr = GhostExpr.NONE
        }
    }
}
