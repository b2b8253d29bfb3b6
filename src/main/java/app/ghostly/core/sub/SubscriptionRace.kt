/*
 * Races suspending attempts as children of one coroutine scope: each child sends its index and
 * Result to a buffered channel, and the caller reads one message per attempt. The first success
 * returns at once, and failures are recorded until every attempt has reported.
 */
package app.ghostly.core.sub

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Runs all [attempts] at once and returns the first one to succeed, together with the indices of
 * the attempts that failed before it.
 *
 * If every attempt fails, the first failure received is thrown, unless a later failure is a
 * definitive [SubscriptionException], in which case that one is thrown instead.
 */
internal suspend fun <T> raceSubscription(attempts: List<suspend () -> T>): SubscriptionAnswer<T> =
    coroutineScope {
        require(attempts.isNotEmpty())
        // Capacity equals the attempt count, so each child's single send never suspends, however
        // many results are still unread.
        val answers = Channel<Pair<Int, Result<T>>>(capacity = attempts.size)
        val jobs = attempts.mapIndexed { index, attempt ->
            launch {
                answers.send(
                    index to try {
                        Result.success(attempt())
                    } catch (e: Exception) {
                        // A cancelled attempt rethrows instead of reporting a failure.
                        coroutineContext.ensureActive()
                        Result.failure(e)
                    }
                )
            }
        }
        val failed = mutableSetOf<Int>()
        // The failure to throw if no attempt succeeds.
        var errorToThrow: Throwable? = null
        try {
            repeat(attempts.size) {
                // Messages arrive in completion order, not index order, so failed holds only the
                // attempts that finished before the winner.
                val (index, result) = answers.receive()
                result.fold(
                    onSuccess = { return@coroutineScope SubscriptionAnswer(index, it, failed.toSet()) },
                    onFailure = { throwable ->
                        failed += index
                        if (errorToThrow == null) {
                            errorToThrow = throwable
                        } else if (throwable is SubscriptionException && throwable.definitive) {
                            // A later definitive failure replaces the one kept so far.
                            errorToThrow = throwable
                        }
                    },
                )
            }
            // This line is reached only after all attempts failed, so errorToThrow is set. For
            // failures arriving as plain, definitive, plain, the definitive one is thrown.
            throw checkNotNull(errorToThrow)
        } finally {
            // Stop the attempts still running once the race is decided.
            jobs.forEach { it.cancel() }
            answers.close()
        }
    }
