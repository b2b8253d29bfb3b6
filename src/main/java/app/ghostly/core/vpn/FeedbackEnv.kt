package app.ghostly.core.vpn

/** What the policy needs to know about the device, read at one point in time. */
data class FeedbackEnv(
    val screenOn: Boolean,
    val locked: Boolean,
    /** The app is in the foreground. */
    val appShown: Boolean,
    val ringer: Ringer,
    val dnd: Boolean,
)
