/*
 * The sky's clock: the light of a minute of the day, the weather rolled per slot with its fades
 * and overrides, the minute of a wall time, and the local clock pinned by `ghostly.sky`.
 */
package app.ghostly.ui.components

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SkyClockTest {
    /**
     * weatherOverride and ShowClock.clear are shared global state, so they are reset before and
     * after each test.
     */
    @Before @After
    fun reset() {
        weatherOverride = null
        ShowClock.clear = false
    }

    private fun assertLight(expected: List<Float>, d: DayLight) =
        assertEquals(expected, listOf(d.sunHeight, d.daylight, d.stars, d.night, d.short, d.twilight, d.dry).map { Math.round(it * 1000) / 1000f })

    @Test
    fun dayLightFollowsTheSun() {
        assertLight(listOf(0f, 0f, 0f, 0f, 0.171f, 0.987f, 1f), dayLight(SUNRISE_MIN.toFloat()))
        // 780 gives the sun's peak, with daylight halfway.
        assertLight(listOf(1f, 0.5f, 0f, 0f, 1f, 0f, 0f), dayLight(780f))
        // dry still reads 1 one minute before the peak, so it drops only at 780.
        assertEquals(1f, dayLight(779f).dry)
        // Half an hour after sunset the day's progress still reads 1; at 01:00 the night is half over.
        assertLight(listOf(-0.142f, 1f, 0.142f, 0.045f, 0f, 0.439f, 0f), dayLight(1200f))
        // At 60 the sun is at its lowest and the stars are full.
        assertLight(listOf(-1f, 0f, 1f, 0.5f, 0f, 0f, 1f), dayLight(60f))
    }

    @Test
    fun weatherOfIsFixedPerSlotAndMostlyClear() {
        val rolls = (0L until 2_000L).map(::weatherOf)
        // A slot always rolls the same weather.
        assertEquals(rolls, (0L until 2_000L).map(::weatherOf))
        val share = rolls.groupingBy { it.first }.eachCount().mapValues { it.value / 2_000f }
        assertEquals(0.52f, share.getValue(Weather.CLEAR), 0.05f)
        assertEquals(0.26f, share.getValue(Weather.RAIN), 0.05f)
        assertEquals(0.22f, share.getValue(Weather.SNOW), 0.05f)
        // Clear weather has level 0; rain and snow have a level between 0.55 and 1.
        assertTrue(rolls.all { (w, level) -> if (w == Weather.CLEAR) level == 0f else level in 0.55f..1f })
    }

    @Test
    fun weatherAtFadesAtTheEdgesOfASlot() {
        val kind = { s: Long -> weatherOf(s).first }
        // A slot of rain or snow whose neighbours both differ from it, so it fades in and out.
        val lone = (1L..10_000L).first { kind(it) != Weather.CLEAR && kind(it - 1) != kind(it) && kind(it + 1) != kind(it) }
        val level = weatherOf(lone).second
        val start = lone * WEATHER_SLOT_MS
        val amounts = listOf(0L, 90_000L, WEATHER_SLOT_MS / 2, WEATHER_SLOT_MS - 90_000L).map { weatherAt(start + it).amount }
        // Linear fades: 0 at the start, half at 90 s, full at mid-slot and half again 90 s before
        // the end.
        assertEquals(listOf(0f, level / 2, level, level / 2), amounts)
        // The kind belongs to the slot even while its amount is 0.
        assertEquals(kind(lone), weatherAt(start).kind)
        // A slot that continues its predecessor's weather starts at full strength.
        val cont = (1L..10_000L).first { kind(it) != Weather.CLEAR && kind(it - 1) == kind(it) }
        assertEquals(weatherOf(cont).second, weatherAt(cont * WEATHER_SLOT_MS).amount)
        // Time -1 falls in slot -1, not slot 0.
        assertEquals(kind(-1), weatherAt(-1).kind)
    }

    @Test
    fun clearShowWinsOverTheOverrideWhichWinsOverTheRoll() {
        val snow = WeatherNow(Weather.SNOW, 0.7f)
        weatherOverride = snow
        val clearSlot = (0L..10_000L).first { weatherOf(it).first == Weather.CLEAR }
        // The override is returned as is, even over a clear slot.
        assertSame(snow, weatherAt(clearSlot * WEATHER_SLOT_MS))
        ShowClock.clear = true
        val shown = weatherAt(clearSlot * WEATHER_SLOT_MS)
        // ShowClock.clear beats the override and shows clear at 0.
        assertEquals(Weather.CLEAR to 0f, shown.kind to shown.amount)
    }

    @Test
    fun minuteOfDayWrapsIntoOneDay() {
        assertEquals(60f, minuteOfDay(3_600_000L))
        // -1 minute wraps to 1439.
        assertEquals(1439f, minuteOfDay(-60_000L))
        // A whole day is dropped and the 90 s remain as 1.5 minutes.
        assertEquals(1.5f, minuteOfDay(86_400_000L + 90_000L))
    }

    @Test
    fun skyPropertyPinsTheTimeAndWeather() {
        System.setProperty("ghostly.sky", "07:30,snow")
        try {
            // 07:30 gives 7 × 60 + 30 = 450 minutes.
            assertEquals(450f, minuteOfDay(localWallClockMs()), 0.1f)
            // Once localWallClockMs has read the property, weatherOverride holds snow at full
            // strength.
            assertEquals(Weather.SNOW to 1f, weatherOverride?.let { it.kind to it.amount })
        } finally {
            System.clearProperty("ghostly.sky")
        }
    }
}
