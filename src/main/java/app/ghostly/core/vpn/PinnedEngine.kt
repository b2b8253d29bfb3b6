/*
 * Creates a Ktor client on the OkHttp engine with a custom resolver that answers one hostname with
 * the fixed address and sends every other name to the system resolver. Requests keep the hostname
 * in the URL but connect to the pinned IP.
 */
package app.ghostly.core.vpn

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetAddress
import okhttp3.Dns

/** Builds an OkHttp-backed HTTP client with [host] pinned to the raw
 *  [address]; every other hostname resolves normally. */
object PinnedEngine {
    fun client(host: String, address: String, configure: HttpClientConfig<*>.() -> Unit): HttpClient =
        HttpClient(OkHttp) {
            engine {
                config {
                    dns(object : Dns {
                        override fun lookup(hostname: String): List<InetAddress> =
                            if (hostname.equals(host, ignoreCase = true)) InetAddress.getAllByName(address).toList()
                            else Dns.SYSTEM.lookup(hostname)
                    })
                }
            }
            // The caller's configuration runs after the engine block, inside the same builder.
            configure()
        }
}
