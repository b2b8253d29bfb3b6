/*
 * Holds the account cabinet payload decoded with kotlinx.serialization. Every field has a default,
 * so missing keys decode to false, zero, null or empty. Two snake_case keys are renamed. Getters
 * derive the access level and the bot name, and a lookup finds a plan by id.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An instance built with no arguments has ok and auth false and no account; scope is null, so
 * fullAccess is true.
 */
@Serializable
data class CabinetState(
    val ok: Boolean = false,
    val auth: Boolean = false,
    val trial: Boolean = false,
    val prices: Prices = Prices(),
    val topup: Range = Range(),
    val account: Account? = null,
    val bot: String? = null,                  // login bot name.
    val balance: Double = 0.0,
    val history: List<HistoryItem> = emptyList(),
    val subs: List<CabinetSub> = emptyList(),
    val orders: List<Order> = emptyList(),
    val ref: Referral? = null,
    @SerialName("gb_left") val gbLeft: Int = 0,
    val sessions: List<Session> = emptyList(),
    val plans: List<Plan> = emptyList(),
    val popular: String? = null,              // recommended plan id.
    val scope: String? = null,                // "app" = scoped session.
    val bridge: Boolean = false,
    @SerialName("bot_state") val botState: BotState? = null,
) {
    /** Full cabinet permissions. */
    val fullAccess get() = scope != "app"

    /** Bot name from the backend, with a fallback when it is missing or blank. */
    val botName: String get() = bot?.takeIf { it.isNotBlank() } ?: "ExampleHelperBot"

    /**
     * Scans in list order, so a duplicate id resolves to the earlier plan; no match gives null.
     */
    fun plan(id: String?): Plan? = plans.firstOrNull { it.id == id }
}
