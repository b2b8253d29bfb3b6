/*
 * One imported subscription (or a hand-made list): its link and its servers.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/** Профиль: подписка и её серверы. */
@Serializable
data class Profile(
    val id: String,
    val name: String = "",
    /** Ссылка подписки; null у профиля без подписки. */
    val url: String? = null,
    val content: ProfileContent = ProfileContent(),
)
