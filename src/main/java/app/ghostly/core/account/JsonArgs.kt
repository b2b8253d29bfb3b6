/*
 * Two-argument forms of the cabinet JSON readers, string(obj, key) and the like, for the call sites
 * that pass the object first. They live apart from the JsonObject extensions in CabinetApi.kt,
 * because in one file both forms compile to the same JVM method.
 */
package app.ghostly.core.account

import kotlinx.serialization.json.JsonObject

/** [o].string([key]): a non-empty primitive's content, else null. */
internal fun string(o: JsonObject, key: String): String? = o.string(key)

/** [o].bool([key]): a boolean literal, else null. */
internal fun bool(o: JsonObject, key: String): Boolean? = o.bool(key)

/** [o].obj([key]): a nested object, else null. */
internal fun obj(o: JsonObject, key: String): JsonObject? = o.obj(key)
