/*
 * Checks that an address parses as a URI with an allowed scheme and a local host, returning a
 * reason when it fails, then probes whether something answers there: http and https go to
 * HttpProbe, tcp opens a socket.
 */
package app.demo

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

object AddressValidator {

    private val allowedSchemes = setOf("http", "https", "tcp")
    private val localHosts = setOf("localhost", "127.0.0.1", "::1", "[::1]")

    /** Why an address is not usable, or null when it is. */
    public fun validateUrl(url: String): String? {
        val uri =
            runCatching { URI(url) }
                .getOrNull()
                ?: return "\"$url\" is not an address."
        if (uri.scheme !in allowedSchemes) {
            return "\"$url\" must start with http://, https:// or tcp://."
        }
        // A missing host is null, so it is rejected too; the bracketed IPv6 form is listed because
        // URI keeps the brackets.
        if (uri.host?.lowercase() !in localHosts) {
            return "\"$url\" must be on this machine (localhost)."
        }
        // An absent port reads as -1.
        if (uri.scheme == "tcp" && uri.port <= 0) {
            return "\"$url\" needs a port."
        }
        return null
    }

    /** True when something is listening at the (local, allowed-scheme) address. */
    suspend fun checkReachable(url: String): Boolean {
        if (validateUrl(url) != null) return false
        // Cannot throw, since validation already parsed it.
        val uri = URI(url)
        if (uri.scheme != "tcp") return HttpProbe.isReachable(url)
        // Cancelling the coroutine interrupts the blocking connect.
        return runInterruptible(Dispatchers.IO) { canConnect(uri) }
    }

    private fun canConnect(uri: URI): Boolean =
        runCatching {
            // Brackets are stripped for the socket address; a failed connect or the 800 ms timeout
            // yields false.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(uri.host.trim('[', ']'), uri.port), 800)
            }
        }.isSuccess
}
