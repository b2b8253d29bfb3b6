/*
 * Animates a 0..1 progress value from frame callbacks and keeps it in snapshot state, so readers
 * see each write. run resets the value to 0, adds the clamped time between frames until the
 * duration has passed, then sets it to 1.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos

/** A mutable 0..1 value that an animation loop writes frame by frame. The value is held in a
 *  snapshot float state, and the loop ends at a steady `1f`. */
class StepClock(initial: Float = 1f) {
    private val state = mutableFloatStateOf(initial)
    val value: Float get() = state.floatValue
    fun set(v: Float) { state.floatValue = v }

    /** Runs 0→1 linearly over [durationMs], one frame-time write per frame, then parks at 1f.
     *
     *  Consecutive frame times are summed, and each frame's step is clamped to [maxStepMs]. After
     *  a stall, the value therefore moves on by at most [maxStepMs] per frame instead of jumping. */
    suspend fun run(durationMs: Int, maxStepMs: Long = 34) {
        state.floatValue = 0f
        var elapsed = 0L
        var last = -1L
        // A durationMs of zero or less skips the loop, so the value goes straight to 1.
        while (elapsed < durationMs) {
            withFrameNanos { nanos ->
                if (last >= 0L) elapsed += ((nanos - last) / 1_000_000L).coerceIn(0L, maxStepMs)
                last = nanos
                state.floatValue = (elapsed.toFloat() / durationMs).coerceAtMost(1f)
            }
        }
        state.floatValue = 1f
    }
}
