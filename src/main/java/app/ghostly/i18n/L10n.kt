/*
 * The app's texts are written in Russian in the code itself; tr fills their {0}, {1}… places, and
 * L10n gives the language sent to the server and the Russian plural forms. No translation table
 * is kept yet, so tr returns the text as given.
 */
package app.ghostly.i18n

/** [s] with each `{i}` replaced by `args[i]` (null as an empty string). */
fun tr(s: String, vararg args: Any?): String =
    args.foldIndexed(s) { i, text, arg -> text.replace("{$i}", arg?.toString().orEmpty()) }

/** Язык интерфейса и склонение. */
object L10n {
    /** Язык текстов, для заголовка Accept-Language. */
    val language: String = "ru"

    /** The Russian form for [n]: 1 день, 2 дня, 5 дней (21 день, 11 дней). */
    fun plural(n: Int, one: String, few: String, many: String): String {
        val mod10 = Math.floorMod(n, 10)
        val mod100 = Math.floorMod(n, 100)
        return when {
            mod10 == 1 && mod100 != 11 -> one
            mod10 in 2..4 && mod100 !in 12..14 -> few
            else -> many
        }
    }
}
