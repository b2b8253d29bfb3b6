package app.ghostly.ui.components

/** The sky's light at one minute of the day, as dayLight computes it: the sun's height,
 *  the day's progress, star and night strength, the short-light, twilight and dry weights. */
class DayLight(
    val sunHeight: Float,
    val daylight: Float,
    val stars: Float,
    val night: Float,
    val short: Float,
    val twilight: Float,
    val dry: Float,
)
