/*
 * Stores the profile list in profiles.json through FileStore, as plain JSON or, when a protector
 * is set, as a JSON string envelope of prefix, scheme and Base64 sealed bytes. load tells the two
 * apart by the leading quote. loadOrRecover wraps load and sets aside an envelope that cannot be
 * opened.
 */
package app.ghostly.core.store

import app.ghostly.core.jsonX
import app.ghostly.core.model.Profile
import kotlin.io.encoding.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer

/**
 * Profile persistence boundary. Plaintext files remain readable, but a configured protector
 * seals the complete profile set as a versioned envelope.
 */
class ProfileStore(private val files: FileStore, private val protector: ProfileProtector?) {
    private val serializer: KSerializer<List<Profile>> = ListSerializer(Profile.serializer())

    /**
     * Loads the profiles. When a protected envelope cannot be opened, it is kept as a recovery copy
     * and an empty list is returned; a differing existing recovery copy rethrows the failure.
     */
    fun loadOrRecover(): List<Profile>? {
        try {
            return load()
        } catch (protectedLoadFailure: Exception) {
            val persisted = files.readText(FILE) ?: throw protectedLoadFailure
            // Only an envelope, meaning a JSON string that starts with the prefix, is set aside.
            // Any other failure propagates.
            if (!persisted.trimStart().startsWith("\"$PREFIX")) throw protectedLoadFailure
            val recovery = files.load(RECOVERY, String.serializer())
            // A recovery copy equal to the current file is simply rewritten. A different one would
            // be lost, so the failure is rethrown instead.
            if (recovery != null && recovery != persisted) throw protectedLoadFailure
            files.saveRequired(RECOVERY, String.serializer(), persisted)
            // Returning an empty list lets loading continue, while the sealed data survives in the
            // recovery file after profiles.json is overwritten.
            return emptyList()
        }
    }

    fun load(): List<Profile>? {
        val persisted = files.readText(FILE) ?: return null
        // Envelopes are JSON strings, so a leading quote separates them from a plaintext profile
        // array.
        if (!persisted.trimStart().startsWith('"')) {
            val stored = runCatching { jsonX.decodeFromString(serializer, persisted) }.getOrNull()
            // An unreadable plaintext file loads as no profiles.
            if (stored == null) return null
            // With a protector configured, plaintext profiles are rewritten as a sealed envelope.
            if (protector != null) save(stored)
            return stored
        }
        val encoded = jsonX.decodeFromString(String.serializer(), persisted)
        require(encoded.startsWith(PREFIX)) { "Unknown protected profile format" }
        // With limit 2, "scheme:QUJD" splits into [scheme, QUJD], leaving the Base64 part whole.
        val parts = encoded.removePrefix(PREFIX).split(':', limit = 2)
        val activeProtector = protector ?: throw IllegalArgumentException(
            "Protected profiles require their original OS key",
        )
        // Profiles sealed under a different scheme are refused rather than passed to the wrong
        // protector.
        require(parts.size == 2 && parts[0] == activeProtector.scheme) {
            "Profile protection scheme mismatch"
        }
        val plaintext = activeProtector.open(Base64.decode(parts[1]))
        return jsonX.decodeFromString(serializer, plaintext.decodeToString())
    }

    fun save(profiles: List<Profile>) {
        val activeProtector = protector
        if (activeProtector == null) {
            files.save(FILE, serializer, profiles)
            return
        }
        val plaintext = jsonX.encodeToString(serializer, profiles).encodeToByteArray()
        try {
            val sealed = activeProtector.seal(plaintext)
            // Produces ghostly-profiles-v1:<scheme>:<Base64>, the exact shape that load parses.
            val envelope = "$PREFIX${activeProtector.scheme}:${Base64.encode(sealed)}"
            files.saveRequired(FILE, String.serializer(), envelope)
        } finally {
            // The serialized plaintext is zeroed even when sealing or saving throws.
            plaintext.fill(0)
        }
    }

    companion object {
        private const val PREFIX = "ghostly-profiles-v1:"
        private const val RECOVERY = "profiles.recovery.json"
        private const val FILE = "profiles.json"
    }
}
