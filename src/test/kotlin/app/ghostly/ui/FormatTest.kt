/*
 * The screens' texts: Russian plurals, tr's placeholders, dates, sizes and time left, roubles and
 * the ring's time label.
 */
package app.ghostly.ui

import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import app.ghostly.ui.components.ringLeft
import app.ghostly.ui.components.rub
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun pluralPicksTheRussianForm() {
        // 1, 21 and 101 take the first form, 2 to 4 and 22 the second; 0, 5 to 14 and 111 the
        // third, so teens beat their last digit.
        val forms = listOf(1, 21, 101, 2, 4, 22, 0, 5, 11, 12, 14, 111).map { L10n.plural(it, "день", "дня", "дней") }
        assertEquals(List(3) { "день" } + List(3) { "дня" } + List(6) { "дней" }, forms)
    }

    @Test
    fun trFillsNumberedPlaces() {
        // A null argument is written as nothing.
        assertEquals("3 из ", tr("{0} из {1}", 3, null))
        // A placeholder is filled each time it appears, and one without an argument stays as
        // written.
        assertEquals("aa {1}", tr("{0}{0} {1}", "a"))
    }

    @Test
    fun formatWritesDatesSizesAndTimeLeft() {
        assertEquals("1 января 1970", Format.date(0, 180))
        // Midnight UTC of the next day moved back 60 minutes lands on the day before, so the
        // second argument is an offset in minutes.
        assertEquals("4 марта 2025", Format.date(1_741_132_800, -60))
        // The decimal comma is used, and TB is the largest unit, so 2 shl 50 reads 2048 TB.
        assertEquals(listOf("512 Б", "1,5 КБ", "150 МБ", "2048 ТБ"), listOf(512L, 1536L, 150L shl 20, 2L shl 50).map(Format::bytes))
        val h = 3_600L
        assertEquals(
            listOf("2 дня 3 ч", "1 день", "4 ч 10 мин", "0 мин", "0 мин"),
            listOf(51 * h, 24 * h, 4 * h + 600, 59L, -h).map { Format.remaining(it, 0) },
        )
    }

    @Test
    fun rubAndRingLeft() {
        // Thousands are split by a non-breaking space and at most two decimals are kept, rounded.
        assertEquals(listOf("199 ₽", "1\u00a0250,5 ₽", "10,46 ₽"), listOf(199, 1250.5, 10.456).map(::rub))
        val hour = 3_600_000L
        // Under a day hours are floored (5.5 h gives 5); 30 s shows 1 minute; zero and negative
        // time give 0 days.
        assertEquals(
            listOf("12" to "дней", "1" to "день", "22" to "дня", "5" to "ч", "1" to "мин", "0" to "дней", "0" to "дней"),
            listOf(12 * 24 * hour + 5 * hour, 24 * hour, 22 * 24 * hour, 5 * hour + hour / 2, 30_000L, 0L, -5L).map(::ringLeft),
        )
    }
}
