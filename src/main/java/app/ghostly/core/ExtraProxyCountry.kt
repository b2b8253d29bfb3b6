/*
 * Finds a substitute server whose proxy outbound has the same functional shape as the current one.
 * connectionKind builds each server's outbound with XrayConfigBuilder.proxyOutbound and reads the
 * shape from that generated JSON, falling back to the Server fields where the JSON is silent.
 * Plain data-class equality on the result decides the match.
 */
package app.ghostly.core

import app.ghostly.core.model.Server
import app.ghostly.core.xray.XrayConfigBuilder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Returns the first of [candidates] whose [ConnectionKind] (protocol / network / security / flow and
 * whitelist / reserve flags) matches that of [current], or `null` if none does.
 */
fun extraProxyCountryTarget(
    current: Server,
    candidates: List<Server>,
): Server? {
    val kind = connectionKind(current)
    return candidates.firstOrNull { candidate -> connectionKind(candidate) == kind }
}

/**
 * Yields null when the object is missing, the key is absent, or the value is an array or object
 * rather than a primitive.
 */
private fun text(obj: JsonObject?, key: String): String? = (obj?.get(key) as? JsonPrimitive)?.content

private fun connectionKind(server: Server): ConnectionKind {
    // If there is no outbound, every field below falls back to the Server values, and flow becomes
    // empty.
    val outbound = XrayConfigBuilder.proxyOutbound(server)
    val stream = outbound?.get("streamSettings") as? JsonObject
    val settings = outbound?.get("settings") as? JsonObject
    // Users live under the first `vnext` entry; fall back to `settings.users` when that entry has none.
    val users = ((settings?.get("vnext") as? JsonArray)?.firstOrNull() as? JsonObject)?.get("users")
        ?: settings?.get("users")
    val user = (users as? JsonArray)?.firstOrNull() as? JsonObject
    // All strings are lowercased and network "raw" becomes "tcp", so an outbound with network RAW
    // matches one with tcp.
    return ConnectionKind(
        protocol = (text(outbound, "protocol") ?: server.protocol).lowercase(),
        network = (text(stream, "network") ?: server.transport ?: "tcp").lowercase().let { n -> if (n == "raw") "tcp" else n },
        security = (text(stream, "security") ?: server.security ?: "none").lowercase(),
        flow = (text(user, "flow") ?: "").lowercase(),
        whitelist = server.isWhitelist,
        reserve = server.isPublicReserve,
    )
}
