/*
 * Builds a proxy URL string from an ExtraProxy for a given host, URL-encoding the username and
 * password and, on request, masking the password for display.
 */
package app.ghostly.core.model

import io.ktor.http.encodeURLParameter
import kotlin.text.contains
import kotlin.text.startsWith

/** scheme://[user:pass@]host:port for the given host */
fun ExtraProxy.address(host: String, maskPassword: Boolean = false): String {
    // A bare IPv6 literal such as ::1 gets brackets, so the result reads [::1]:port.
    val h = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
    val cred = if (auth) "${user.encodeURLParameter()}:${if (maskPassword) "\u2022\u2022\u2022\u2022\u2022\u2022" else pass.encodeURLParameter()}@" else ""
    return "${type.scheme}://$cred$h:$port"
}
