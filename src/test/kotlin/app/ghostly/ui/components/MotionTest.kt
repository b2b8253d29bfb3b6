/*
 * Frame-driven motion under test clocks: StepClock's clamped steps, and GhostRig's wave, squish
 * and passing expression.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionTest {
    /** Hands out the given frame times (ms) and notes the clock's value after each frame. */
    private class Frames(private val clock: StepClock, vararg ms: Long) : MonotonicFrameClock {
        /**
         * Frame times are handed out in order; a frame beyond the list fails on removeFirst.
         */
        private val times = ArrayDeque(ms.toList())
        val seen = mutableListOf<Float>()
        /**
         * Times in ms are turned into nanoseconds, and the clock is read after onFrame has run.
         */
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R =
            onFrame(times.removeFirst() * 1_000_000).also { seen += clock.value }
    }

    /** A frame every 16 ms of the test's virtual time. */
    private fun TestScope.framed(): CoroutineScope = CoroutineScope(coroutineContext + object : MonotonicFrameClock {
        // Each frame waits 16 virtual ms, then reports the current virtual time in nanoseconds.
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R { delay(16); return onFrame(currentTime * 1_000_000) }
    })

    @Test
    fun stepClockSumsClampedFrameTimes() = runTest {
        val clock = StepClock()
        // A frame going back counts 0; a stall counts at most 34 ms.
        val frames = Frames(clock, 0, 10, 5, 1005, 1025, 1055, 1095)
        withContext(frames) { clock.run(100) }
        // Steps over 100 ms: 10 gives 0.1; 10 to 5 goes back and adds 0; the stall to 1005 adds 34
        // for 0.44; +20 gives 0.64 and +30 gives 0.94; +40 is cut to 34, and the total of 128 is
        // capped at 1.
        assertEquals(listOf(0f, 0.1f, 0.1f, 0.44f, 0.64f, 0.94f, 1f), frames.seen)
        clock.set(0.5f)
        // No duration, no frame: straight to 1.
        withContext(Frames(clock)) { clock.run(0) }
        assertEquals(1f, clock.value)
    }

    @Test
    fun greetWavesTheRightArmOrBoth() = runTest {
        val rig = GhostRig()
        rig.greet(framed(), both = false, holdMs = 500)
        advanceTimeBy(300)
        assertTrue(rig.waveR.value > 0.5f)
        // Only the right arm waves when both is false.
        assertEquals(0f, rig.waveL.value)
        advanceUntilIdle()
        // Once all frames have run, the wave is back at rest.
        assertEquals(0f, rig.waveR.value)

        rig.greet(framed(), both = true, holdMs = 500)
        advanceTimeBy(300)
        assertTrue(rig.waveL.value > 0.5f && rig.waveR.value > 0.5f)
        advanceUntilIdle()
        assertEquals(0f to 0f, rig.waveL.value to rig.waveR.value)
    }

    @Test
    fun pokeSquishesAndShowsAnExpressionFor900ms() = runTest {
        val rig = GhostRig()
        rig.poke(framed(), reduce = true)
        // runCurrent runs the poke's first step, which sets the squish to full and the expression
        // at once.
        runCurrent()
        assertNotEquals(GhostExpr.NONE, rig.expr)
        assertEquals(1f, rig.squish.value)
        advanceTimeBy(899)
        assertNotEquals(GhostExpr.NONE, rig.expr)
        advanceTimeBy(2)
        // The expression lasts 900 ms: still there at 899, gone by 901.
        assertEquals(GhostExpr.NONE, rig.expr)
        advanceUntilIdle()
        // With reduce set the right arm never moves and the squish returns to 0.
        assertEquals(0f to 0f, rig.squish.value to rig.waveR.value)

        rig.poke(framed(), reduce = false)
        advanceTimeBy(300)
        // Without reduce the poke also waves the right arm.
        assertTrue(rig.waveR.value > 0.5f)
    }
}
