package app.ghostly.core.update

import kotlinx.serialization.Serializable

/**
 * Tracks install attempts for one version.
 */
@Serializable
data class InstallTry(
    val version: String,
    val count: Int = 0,
    val atMs: Long = 0L,
)
