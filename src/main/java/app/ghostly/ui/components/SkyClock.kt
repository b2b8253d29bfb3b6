/*
 * Derives sky conditions from wall-clock time: minuteOfDay feeds dayLight for sun, twilight and
 * stars, and weatherAt rolls weather per 25-minute slot with fades at slot edges.
 */
package app.ghostly.ui.components

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.ranges.coerceIn

internal const val DAY_MS = 86_400_000L
internal const val MINUTE_MS = 60_000L

const val SUNRISE_MIN = 390
const val SUNSET_MIN = 1170

/** Weather fades in and out over three minutes at the edges of a slot. */
private const val WEATHER_FADE_MS = 3 * 60 * 1000L

/** Weather is rolled once per 25-minute slot. */
const val WEATHER_SLOT_MS = 25 * 60 * 1000L

/** When set, replaces the rolled weather. */
var weatherOverride: WeatherNow? = null

private fun smoothstep(x: Float): Float {
    val t = x.coerceIn(0f, 1f)
    return t * t * (3f - t * 2f)
}

/** The sun's state at a minute of the day: the day runs from sunrise to
 *  sunset, the night for the rest. */
fun dayLight(minute: Float): DayLight {
    // Minutes since sunrise, wrapped into [0, 1440); day lasts 780 minutes. At minute 780,
    // sinceSunrise is 390 and sunHeight is sin(pi/2) = 1.
    val sinceSunrise = ((minute - SUNRISE_MIN) % 1440f + 1440f) % 1440f
    val day = sinceSunrise < SUNSET_MIN - SUNRISE_MIN
    // At night this is 1 for the first 330 minutes (integer halving) and 0 afterwards.
    val daylight = if (day) sinceSunrise / (SUNSET_MIN - SUNRISE_MIN) else if (sinceSunrise - (SUNSET_MIN - SUNRISE_MIN) < (1440 - (SUNSET_MIN - SUNRISE_MIN)) / 2) 1f else 0f
    val night = if (day) 0f else (sinceSunrise - (SUNSET_MIN - SUNRISE_MIN)) / (1440f - (SUNSET_MIN - SUNRISE_MIN))
    val sunHeight = if (day) sin(PI.toFloat() * sinceSunrise / (SUNSET_MIN - SUNRISE_MIN)) else -sin(PI.toFloat() * night)
    val stars = if (day) 0f else sin(PI.toFloat() * night)
    // 0 once sunHeight drops to -0.10 or lower, 1 from 0.28 up. Twilight peaks at sunHeight 0.02
    // and vanishes 0.30 away.
    val short = smoothstep((sunHeight + 0.10f) / 0.38f)
    val twilight = smoothstep(1f - abs(sunHeight - 0.02f) / 0.30f)
    // 1 before 13:00 in the day, else 0.
    val dry = if (minute % 1440f < 780f) 1f else 0f
    return DayLight(sunHeight, daylight, stars, night, short, twilight, dry)
}

/** The weather rolled for a slot, with its strength. Deterministic per slot. */
fun weatherOf(slot: Long): Pair<Weather, Float> {
    // Multiply and xor-shift rounds give a hash that depends only on slot.
    val seed = slot * -7046029254386353131L + 4354685564936845354L
    val mixed = (seed xor (seed ushr 30)) * -4658895280553007687L
    val mixedAgain = (mixed xor (mixed ushr 27)) * -7723592293110705685L
    val hash = mixedAgain xor (mixedAgain ushr 31)
    // roll lands in [0, 1): below 0.52 means clear, below 0.78 rain, otherwise snow.
    val roll = ((hash ushr 11) / 9.007199254740992E15).toFloat()
    // Eight hash bits map 0 to 255 onto strength 0.55 to 1.0.
    val level = ((hash ushr 3) and 0xffL) / 255f * 0.45f + 0.55f
    if (roll < 0.52f) return Weather.CLEAR to 0f
    if (roll < 0.78f) return Weather.RAIN to level
    return Weather.SNOW to level
}

fun weatherAt(wallMs: Long): WeatherNow {
    // ShowClock.clear wins over weatherOverride, which wins over the roll.
    if (ShowClock.clear) return WeatherNow(Weather.CLEAR, 0f)
    weatherOverride?.let { return it }
    val slot = floorDiv(wallMs, WEATHER_SLOT_MS)
    val intoSlot = wallMs - slot * WEATHER_SLOT_MS
    val (here, level) = weatherOf(slot)
    if (here == Weather.CLEAR) return WeatherNow(Weather.CLEAR, 0f)
    // Fades in over the first three minutes unless the previous slot has the same weather. At 90 s
    // in, smoothstep(0.5) halves the strength.
    val inward = if (weatherOf(slot - 1).first == here) 1f else smoothstep(intoSlot.toFloat() / WEATHER_FADE_MS)
    val outward =
        if (weatherOf(slot + 1).first == here) {
            1f
        } else {
            smoothstep((WEATHER_SLOT_MS - intoSlot).toFloat() / WEATHER_FADE_MS)
        }
    return WeatherNow(here, level * inward * outward)
}

private fun floorDiv(
    a: Long,
    b: Long,
): Long {
    val q = a / b
    // Rounds toward negative infinity, so floorDiv(-1, slot) is -1 and intoSlot stays
    // non-negative.
    return if (a % b != 0L && (a xor b) < 0L) q - 1 else q
}

/**
 * The double modulo maps negative times into one day; 3,600,000 ms gives minute 60.
 */
fun minuteOfDay(wallMs: Long): Float = (wallMs % DAY_MS + DAY_MS) % DAY_MS / MINUTE_MS.toFloat()
