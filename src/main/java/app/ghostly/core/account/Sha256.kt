/*
 * SHA-256 of a text, as lowercase hex.
 */
package app.ghostly.core.account

import java.security.MessageDigest

internal object Sha256 {
    /** Hex digest of the UTF-8 bytes of [s]. */
    fun hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.encodeToByteArray()).joinToString("") { "%02x".format(it) }
}
