/*
 * Small helpers for reading optional values from cabinet JSON objects and for building JSON bodies
 * from key–value pairs.
 */
package app.ghostly.core.account

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Returns null when the key is absent, holds a non-primitive or JSON null, or has empty content,
 * so "" and a missing key are treated alike.
 */
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull?.takeIf { it.isNotEmpty() }
/**
 * Null for absent keys, nested values, or primitives whose content is not a boolean literal.
 */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** Собирает JsonObject из пар: null-значения пропускаются, JSON-элементы, строки, числа и булевы
 *  кладутся как есть, всё прочее — строкой через toString(). */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.mapNotNull { (k, v) ->
    val el: kotlinx.serialization.json.JsonElement? = when (v) {
        null -> null
        is kotlinx.serialization.json.JsonElement -> v
        is String -> kotlinx.serialization.json.JsonPrimitive(v)
        is Number -> kotlinx.serialization.json.JsonPrimitive(v)
        is Boolean -> kotlinx.serialization.json.JsonPrimitive(v)
        else -> kotlinx.serialization.json.JsonPrimitive(v.toString())
    }?.let { k to it }
})
