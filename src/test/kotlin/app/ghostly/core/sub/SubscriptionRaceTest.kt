/*
 * Racing subscription attempts: the first success wins, and when all fail the error thrown is
 * the first one or a later definitive one.
 */
package app.ghostly.core.sub

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SubscriptionRaceTest {
    private fun fails(ms: Long, e: Exception): suspend () -> String = { delay(ms); throw e }

    @Test
    fun firstSuccessWinsAndStopsTheRest() = runTest {
        var slowDone = false
        val answer = raceSubscription(
            listOf(
                fails(100, IOException("a")),
                { delay(200); "b" },
                { delay(300); slowDone = true; "c" },
                fails(250, IOException("d")),
            ),
        )
        assertEquals(SubscriptionAnswer(1, "b", setOf(0)), answer)
        assertEquals(200L, currentTime)
        delay(1_000)
        assertFalse(slowDone)
    }

    @Test
    fun allFailingThrowsTheFirstFailureReceived() = runTest {
        val thrown = runCatching { raceSubscription(listOf(fails(200, IOException("late")), fails(100, IOException("early")))) }
        // Coroutines may hand back a copy of the exception, so its message tells which one.
        assertEquals("early", thrown.exceptionOrNull()?.message)
    }

    @Test
    fun aLaterDefinitiveFailureIsThrownInstead() = runTest {
        val thrown = runCatching {
            raceSubscription(
                listOf(
                    fails(10, SubscriptionException("plain")),
                    fails(20, SubscriptionException("gone", definitive = true)),
                    fails(30, IOException("later")),
                    fails(40, SubscriptionException("later, not definitive")),
                ),
            )
        }
        assertEquals("gone", thrown.exceptionOrNull()?.message)
    }
}
