/*
 * Shifts the local clock so the day reads a pinned time, optionally forcing weather.
 */
package app.ghostly.ui.components

import java.util.TimeZone

// `ghostly.sky=HH:MM[,rain|snow]` pins the time of day as an offset from
// the real clock and forces the weather.
private val pinnedMs: Long? by lazy {
    // The lazy value is evaluated on the first localWallClockMs call, so weatherOverride stays
    // unset until then.
    System.getProperty("ghostly.sky")?.takeIf { it.isNotBlank() }?.let { sky ->
        val parts = sky.split(',')
        val time = parts[0].split(':').mapNotNull { it.trim().toIntOrNull() }
        // Anything other than two numeric fields yields null before any weather is set.
        if (time.size != 2) return@lazy null
        when (parts.getOrNull(1)?.trim()) {
            "rain" -> weatherOverride = WeatherNow(Weather.RAIN, 1f)
            "snow" -> weatherOverride = WeatherNow(Weather.SNOW, 1f)
            else -> weatherOverride = WeatherNow(Weather.CLEAR, 0f)
        }
        val wall = realWall()
        // Offset = start of today + pinned time − now. Pinning 07:00 at 15:30 gives −8.5 hours,
        // after which time advances normally.
        wall - Math.floorMod(wall, DAY_MS) + (time[0] * 60L + time[1]) * MINUTE_MS - wall
    }
}

private fun realWall(): Long {
    val now = System.currentTimeMillis()
    // Adding the zone offset makes a modulo by one day yield local time of day.
    return now + TimeZone.getDefault().getOffset(now)
}

fun localWallClockMs(): Long = realWall() + (pinnedMs ?: 0L)
