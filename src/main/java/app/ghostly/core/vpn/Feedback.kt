/*
 * Holds the two feedback permissions that one connect interaction ends up with.
 */
package app.ghostly.core.vpn

/**
 * What the connect interaction may actually do, as decided by [FeedbackPolicy].
 */
data class Feedback(val vibrate: Boolean, val sound: Boolean) {
    companion object {
        val NONE = Feedback(vibrate = false, sound = false)
    }
}
