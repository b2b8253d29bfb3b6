/*
 * The one Json instance the app reads and writes with: stored files, cabinet replies and telemetry.
 */
package app.ghostly.core

import kotlinx.serialization.json.Json

/**
 * Lenient towards the server (unknown keys are skipped, a null or unknown enum value falls back to
 * the field's default) and complete on output (defaults are written, so `QualityBatch.v` is sent).
 */
val jsonX: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    encodeDefaults = true
    explicitNulls = false
}
