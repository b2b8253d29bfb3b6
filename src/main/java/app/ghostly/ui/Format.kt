/*
 * Text helpers of the screens, in Russian: Format writes dates, byte counts and the time left;
 * countryFlag, countryName, title and matchesQuery read a server's flag, country and display
 * name for the server pickers.
 */
package app.ghostly.ui

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import app.ghostly.core.model.Server
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr

private val RU: Locale = Locale.forLanguageTag("ru")

/** Dates, sizes and durations as the screens show them. */
object Format {
    private val dateFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", RU)

    /** [epochSec] as a date at UTC offset [utcOffsetMin], e.g. "5 марта 2025". */
    fun date(epochSec: Long, utcOffsetMin: Int): String =
        Instant.ofEpochSecond(epochSec).atOffset(ZoneOffset.ofTotalSeconds(utcOffsetMin * 60)).format(dateFormat)

    /** A byte count in binary units, e.g. "512 Б", "1,5 ГБ". */
    fun bytes(n: Long): String {
        val units = listOf(tr("Б"), tr("КБ"), tr("МБ"), tr("ГБ"), tr("ТБ"))
        var v = n.toDouble()
        var i = 0
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        return (if (i == 0 || v >= 100) "%.0f" else "%.1f").format(RU, v) + " " + units[i]
    }

    /** The time from [nowMs] until [untilSec], e.g. "2 дня 3 ч", "4 ч 10 мин", "7 мин"; "0 мин" once passed. */
    fun remaining(untilSec: Long, nowMs: Long): String {
        val min = ((untilSec * 1000 - nowMs) / 60_000).coerceAtLeast(0)
        val days = min / 1440
        val hours = min % 1440 / 60
        return when {
            days > 0 -> "$days ${L10n.plural(days.toInt(), "день", "дня", "дней")}" + if (hours > 0) " $hours ${tr("ч")}" else ""
            hours > 0 -> "$hours ${tr("ч")} ${min % 60} ${tr("мин")}"
            else -> "$min ${tr("мин")}"
        }
    }
}

/** Whether [s] holds a regional-indicator letter (a surrogate pair) at [i]. */
private fun regional(s: String, i: Int) = i + 1 < s.length && s[i] == '\uD83C' && s[i + 1] in '\uDDE6'..'\uDDFF'

/** The flag emoji at the start of the server's name (two regional indicators), or null. */
fun countryFlag(server: Server): String? {
    val n = server.name.trimStart()
    return if (regional(n, 0) && regional(n, 2)) n.substring(0, 4) else null
}

/** The Russian name of the country a flag emoji stands for, e.g. "🇩🇪" → "Германия"; the letters when unknown. */
fun countryName(flag: String): String {
    val code = flag.codePoints().toArray().map { 'A' + (it - 0x1F1E6) }.joinToString("")
    return Locale.Builder().setRegion(code).build().getDisplayCountry(RU).ifBlank { code }
}

/** A server's name for lists: its flag, the name without it and the protocol as a subtitle. */
data class ServerTitle(val flag: String?, val title: String, val subtitle: String?)

/** Splits the server's name into its flag and the rest; a blank rest falls back to the host. */
fun title(server: Server): ServerTitle {
    val flag = countryFlag(server)
    val rest = server.name.trimStart().removePrefix(flag ?: "").trim()
    return ServerTitle(flag, rest.ifBlank { server.host ?: server.id }, server.protocol.uppercase().ifBlank { null })
}

/** Whether the server's name, country or host contains [query], ignoring case; a blank query matches all. */
fun matchesQuery(server: Server, query: String): Boolean {
    val q = query.trim()
    if (q.isEmpty()) return true
    return server.name.contains(q, true) ||
        countryFlag(server)?.let { countryName(it).contains(q, true) } == true ||
        server.host?.contains(q, true) == true
}
