/*
 * Keeps the app's small files (settings.json, profiles.json, cabinet.json) in one folder as JSON
 * through jsonX. A write goes to a temporary file first and is then renamed over the old one, so a
 * crash mid-write leaves the previous file whole.
 */
package app.ghostly.core.store

import app.ghostly.core.jsonX
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer

/** Файлы приложения в папке [dir]. */
class FileStore(private val dir: File) {

    /** The file's text, or null when there is no such file. */
    fun readText(name: String): String? = File(dir, name).takeIf { it.isFile }?.readText()

    /** The decoded file, or null when it is missing or does not decode. */
    fun <T> load(name: String, serializer: KSerializer<T>): T? =
        readText(name)?.let { runCatching { jsonX.decodeFromString(serializer, it) }.getOrNull() }

    /** Best-effort write: a failure is swallowed and the old file stays. */
    fun <T> save(name: String, serializer: KSerializer<T>, value: T) {
        runCatching { saveRequired(name, serializer, value) }
    }

    /** Writes [value] or throws; the old file stays whole when the write fails. */
    fun <T> saveRequired(name: String, serializer: KSerializer<T>, value: T) {
        dir.mkdirs()
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(jsonX.encodeToString(serializer, value))
        Files.move(tmp.toPath(), File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
