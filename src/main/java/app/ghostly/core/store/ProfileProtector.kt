/*
 * Contract for sealing and opening profile bytes under a named scheme.
 */
package app.ghostly.core.store

/** Platform secret-protection boundary for [ProfileStore]. */
interface ProfileProtector {
    val scheme: String
    fun seal(plaintext: ByteArray): ByteArray
    fun open(ciphertext: ByteArray): ByteArray
}
