/*
 * Turns free-form device names into trimmed printable ASCII for use in a header.
 */
package app.ghostly.core

/** Cyrillic → Latin transliteration map. */
private val cyrillicMap: Map<Char, String> = mapOf(
    'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
    'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
    'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
    'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch",
    'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    'і' to "i", 'ї' to "yi", 'є' to "ye", 'ґ' to "g", 'ў' to "u",
)

/**
 * Makes a device name safe to emit as an HTTP header value. Printable ASCII is kept as is, Cyrillic is
 * transliterated to Latin (keeping the case of the first letter), and anything else non-ASCII becomes
 * `_`. The result is trimmed; a blank result falls back to `PC`.
 */
fun headerSafe(s: String): String {
    val sb = StringBuilder(s.length)
    for (ch in s) {
        when {
            // Only space through tilde pass, so tab or newline go to the map lookup and come out
            // as `_`.
            ch.code in 0x20..0x7E -> sb.append(ch)
            else -> {
                // The map holds lowercase letters only, so uppercase input is looked up by its
                // lowercase form.
                val translit = cyrillicMap[ch.lowercaseChar()]
                when {
                    translit == null -> sb.append('_')
                    // Only the first letter is capitalized: 'Ж' gives "Zh", and 'Ъ' stays empty.
                    ch.isUpperCase() -> sb.append(translit.replaceFirstChar { it.uppercaseChar() })
                    else -> sb.append(translit)
                }
            }
        }
    }
    val cleaned = sb.toString().trim()
    // Input such as "  Ъ  " trims to empty and returns "PC".
    return cleaned.ifEmpty { "PC" }
}
