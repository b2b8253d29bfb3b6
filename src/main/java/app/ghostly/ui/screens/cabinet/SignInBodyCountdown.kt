/*
 * Ticks a seconds-left counter for a pending Telegram login, recomputing it from the wait's start
 * time every second instead of decrementing.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableLongState
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.TelegramWait
import kotlinx.coroutines.delay

/** Counts down, once a second, the seconds left on the Telegram login until its ttl runs out. */
internal suspend fun signInBodyCountdown(wait: TelegramWait, left: MutableLongState) {
    if (left.longValue <= 0L) return
    delay(1_000)
    while (true) {
        // With ttl 60 and 12 500 ms elapsed, 60 - 12 = 48; never below zero.
        left.longValue = (wait.login.ttl - (Cabinet.now() - wait.startedAt) / 1000L).coerceAtLeast(0L)
        if (left.longValue <= 0L) break; delay(1_000)
    }
}
