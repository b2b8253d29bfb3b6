/*
 * Turns the user's flags and a device snapshot into a Feedback. decide checks visibility first and
 * then the DND and ringer shield, and a user action skips both early exits. ambientAllowed is
 * stricter than the non-user path, because it also requires a normal ringer.
 */
package app.ghostly.core.vpn

/**
 * Decides whether the connect interaction may vibrate or play a sound. The
 * haptics and sounds flags can only allow less than the device state permits.
 * A null env means no device context, so the flags are used as they are.
 */
object FeedbackPolicy {

    /**
     * Whether ambient feedback is allowed: with no env, or with the screen on,
     * the device unlocked, the app shown, no DND and a normal ringer.
     */
    fun ambientAllowed(env: FeedbackEnv?): Boolean =
        env == null || (env.screenOn && !env.locked && env.appShown
            && !env.dnd && env.ringer == Ringer.NORMAL)

    /**
     * Feedback for a connect interaction. Without user action, nothing fires
     * unless the screen is on, the device unlocked and the app shown, and not
     * under DND or a silent ringer. A silent ringer always blocks vibration;
     * sound needs a normal ringer and no DND.
     */
    fun decide(fromUser: Boolean, haptics: Boolean, sounds: Boolean, env: FeedbackEnv?): Feedback {
        // With no env, the flags pass through unchanged, even for calls that did not come from the
        // user.
        if (env == null) return Feedback(vibrate = haptics, sound = sounds)
        if (!fromUser && (!env.screenOn || env.locked || !env.appShown)) return Feedback.NONE
        val shielded = env.dnd || env.ringer == Ringer.SILENT
        if (!fromUser && shielded) return Feedback.NONE
        // For example, a user tap with both flags on, DND on and a normal ringer gives vibrate
        // true and sound false.
        return Feedback(
            vibrate = haptics && env.ringer != Ringer.SILENT,
            sound = sounds && !shielded && env.ringer == Ringer.NORMAL,
        )
    }

}
