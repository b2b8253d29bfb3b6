package app.ghostly.ui.components

/** A star in the night sky: position, radius, twinkle phase, speed and
 *  whether it glints. */
internal class Star(
    val x: Float,
    val y: Float,
    val r: Float,
    val tw: Float,
    val speed: Int,
    val glint: Boolean,
)
