/*
 * Stand-in for the Ghostly web backend: the two-step codes of its accounts, RFC 6238 TOTP
 * (HMAC-SHA1, 30-second steps, 6 digits) over a Base32 secret, accepting one step either side.
 * It keeps no record of used codes, so a code may be used again within its window.
 */
package app.ghostly.stubs

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** RFC 6238 codes over Base32 secrets. */
object Totp {
    /** The 6-digit code of [secret] for the step that holds [atMillis]. */
    fun code(secret: String, atMillis: Long = System.currentTimeMillis()): String = codeAt(base32(secret), atMillis / 30_000)

    /** True when [code] is the code of the current step, the one before or the one after. */
    fun verify(secret: String, code: String, atMillis: Long = System.currentTimeMillis()): Boolean {
        val key = base32(secret)
        val step = atMillis / 30_000
        return (-1..1).any { codeAt(key, step + it) == code.trim() }
    }

    private fun codeAt(key: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val h = mac.doFinal(ByteArray(8) { (step ushr (56 - 8 * it)).toByte() })
        val o = h.last().toInt() and 0xf
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (bin % 1_000_000).toString().padStart(6, '0')
    }

    /** RFC 4648 Base32, case and padding ignored. */
    private fun base32(s: String): ByteArray {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var buffer = 0
        var bits = 0
        val out = java.io.ByteArrayOutputStream()
        for (c in s.uppercase().filter { it != '=' && !it.isWhitespace() }) {
            val v = alphabet.indexOf(c).also { require(it >= 0) { "not Base32: $c" } }
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xff) }
        }
        return out.toByteArray()
    }
}
