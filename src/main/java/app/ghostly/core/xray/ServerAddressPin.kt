/*
 * Pins the server hostnames of a JSON proxy config to resolved IPs. names() collects the DNS-style
 * addresses of the proxy outbounds, and apply() takes a name-to-IP map keyed by those exact
 * strings. For each outbound, pinOutbound rewrites matching addresses in settings and its
 * vnext/servers lists through pinList. keepName and fill then write the first pinned name into the
 * TLS serverName and HTTP host fields. Nothing is mutated; every change builds new JsonObjects, so
 * the input config is left as it was.
 */
package app.ghostly.core.xray

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Pins a config's outbound server names to fixed IPs.
 *
 * Once an IP is used as `address`, the name is re-asserted where the connection still needs it:
 *  - the outbound's TLS `serverName`, and
 *  - the HTTP `Host` on the wire (`ws`/`httpupgrade`/`xhttp`/`splithttp`).
 *
 * Only proxy `.outbounds` are touched, and only `address` fields that have an entry in the IP map.
 */
internal object ServerAddressPin {

    /** Outbound protocols that are not proxy servers and are left alone. */
    private val SKIP = setOf("freedom", "blackhole", "dns", "loopback")

    /** Whether [host] looks like a DNS name rather than an IP literal or `localhost`. */
    fun isDomain(host: String): Boolean =
        host.isNotEmpty() && host != "localhost" && ':' !in host &&
            !host.all { it.isDigit() || it == '.' } && '.' in host

    /**
     * The hostnames this config's proxy outbounds connect to.
     */
    fun names(config: JsonObject): Set<String> =
        buildSet {
            // Null or unknown protocols pass the SKIP filter, and the Set collapses a name used by
            // several servers.
            for (ob in outbounds(config)) {
                for (server in serverObjects(ob)) {
                    server.str("address")?.takeIf(::isDomain)?.let { add(it) }
                }
            }
        }

    /**
     * Rewrite hostname `address` fields to literal IPs from [ips] (name → IP), re-asserting the
     * TLS `serverName` and HTTP `Host` so the handshake and routing stay correct.
     *
     * Names not in [ips] are left untouched.
     */
    fun apply(config: JsonObject, ips: Map<String, String>): JsonObject {
        // An empty map returns the same instance, untouched.
        if (ips.isEmpty()) return config
        val outbounds = config["outbounds"] as? JsonArray ?: return config
        // Non-object elements are kept in place, so the array keeps its order and length.
        val patched = outbounds.map { element ->
            (element as? JsonObject)?.let { pinOutbound(it, ips) } ?: element
        }
        // The Map plus operator replaces only the outbounds key; all other top-level keys stay.
        return JsonObject(config + ("outbounds" to JsonArray(patched)))
    }

    // MARK: - internals

    /** Real proxy outbounds — everything except the Freedom/Blackhole/DNS/loopback service routes. */
    private fun outbounds(config: JsonObject): List<JsonObject> =
        (config["outbounds"] as? JsonArray).orEmpty()
            .filterIsInstance<JsonObject>()
            .filter { it.str("protocol") !in SKIP }

    /**
     * Every outbound server endpoint object: the `vnext`/`servers` lists, plus `settings` itself
     * when it carries a top-level `address`.
     */
    private fun serverObjects(ob: JsonObject): List<JsonObject> {
        val settings = ob["settings"] as? JsonObject ?: return emptyList()
        val servers = (settings["vnext"] as? JsonArray).orEmpty() +
            (settings["servers"] as? JsonArray).orEmpty()
        // settings counts as an endpoint when it has any address value, even a non-string one,
        // which str() later ignores.
        return servers.filterIsInstance<JsonObject>() +
            (if (settings["address"] != null) listOf(settings) else emptyList())
    }

    private fun pinOutbound(ob: JsonObject, ips: Map<String, String>): JsonObject {
        // A missing protocol is not skipped, which matches the filter in outbounds().
        if (ob.str("protocol")?.let { it in SKIP } == true) return ob
        val settings = ob["settings"] as? JsonObject ?: return ob

        // The local pin captures this variable, so the first match wins in this order: settings
        // itself, then vnext, then servers.
        var pinned: String? = null
        // Rewrite each server endpoint that has an IP, remembering the first domain pinned.
        fun pin(obj: JsonObject): JsonObject {
            val addr = obj.str("address") ?: return obj
            val ip = ips[addr] ?: return obj
            if (pinned == null) pinned = addr
            return JsonObject(obj + ("address" to JsonPrimitive(ip)))
        }
        var newSettings = pin(settings)
        for (entry in listOfNotNull(
            pinList(settings, "vnext", ::pin),
            pinList(settings, "servers", ::pin),
        )) {
            // Each pair overwrites its vnext or servers key, so the address already pinned on
            // newSettings survives.
            newSettings = JsonObject(newSettings + entry)
        }

        // With no match the original outbound is returned, and no streamSettings key is added.
        val domain = pinned ?: return ob
        val stream = ob["streamSettings"] as? JsonObject
        // Only one name is kept, so a second server pinned to a different name gets no SNI or Host
        // of its own.
        val newStream = keepName(stream, domain)
        // streamSettings is always written, even when it was absent before.
        return JsonObject(ob + ("settings" to newSettings) + ("streamSettings" to newStream))
    }

    private fun pinList(
        settings: JsonObject,
        key: String,
        pin: (JsonObject) -> JsonObject,
    ): Pair<String, JsonElement>? {
        // A null result lets listOfNotNull skip a list that is absent or not an array.
        val arr = settings[key] as? JsonArray ?: return null
        val patched = arr.map { el -> (el as? JsonObject)?.let(pin) ?: el }
        return key to JsonArray(patched)
    }

    /**
     * Re-assert the connection's domain identity where it would otherwise follow an IP `address`:
     * the TLS `serverName`, and the HTTP `Host` for `ws` (when it has no `Host` header),
     * `httpupgrade` and split-HTTP carriers.
     * Only empty fields are filled, so an explicit SNI or an existing `Host` header always wins.
     */
    private fun keepName(ss: JsonObject?, domain: String): JsonObject {
        var ss = ss ?: JsonObject(emptyMap())
        // Only "tls" gets a serverName; other security values are left alone.
        if (ss.str("security") == "tls") ss = fill(ss, domain, "tlsSettings", "serverName")
        when (ss.str("network")) {
            "ws" -> {
                val ws = ss["wsSettings"] as? JsonObject
                // A null wsSettings satisfies both tests, so fill creates the block with the host
                // set.
                if (ws?.str("host").isNullOrEmpty() && ws?.let(::hasHostHeader) != true) {
                    ss = fill(ss, domain, "wsSettings", "host")
                }
            }
            "httpupgrade" -> ss = fill(ss, domain, "httpupgradeSettings", "host")
            // Use splithttpSettings when present, otherwise xhttpSettings.
            "xhttp", "splithttp" ->
                ss = fill(ss, domain, if (ss["splithttpSettings"] != null) "splithttpSettings" else "xhttpSettings", "host")
        }
        return ss
    }

    private fun fill(ss: JsonObject, domain: String, block: String, key: String): JsonObject {
        // A missing or non-object block is replaced by a new one.
        val b = ss[block] as? JsonObject ?: JsonObject(emptyMap())
        // A non-string value reads as null here and is overwritten.
        if (!b.str(key).isNullOrEmpty()) return ss
        return JsonObject(ss + (block to JsonObject(b + (key to JsonPrimitive(domain)))))
    }

    private fun hasHostHeader(ws: JsonObject): Boolean {
        val headers = ws["headers"] as? JsonObject ?: return false
        // "Host", "HOST" and "host" all count as a header already present.
        return headers.keys.any { it.equals("host", ignoreCase = true) }
    }

    /**
     * Numbers, booleans and JSON null all give null, because only string primitives pass takeIf.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
