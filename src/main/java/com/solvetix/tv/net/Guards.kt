package com.solvetix.tv.net

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.response.respondText

// Host header forms that count as an address: dotted IPv4, bracketed IPv6 or
// localhost, each with an optional port.
private val IPV4_HOST = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(:\d{1,5})?""")
private val IPV6_HOST = Regex("""\[[0-9A-Fa-f:.%a-z]{2,60}](:\d{1,5})?""")
private val LOCAL_HOST = Regex("""localhost(:\d{1,5})?""")

/** True when a request host header holds a numeric address — an IPv4 one with
 *  every part at most 255, a bracketed IPv6 one — or localhost. */
internal fun isAddressHost(host: String?): Boolean {
    val h = host ?: return false
    val v4 = IPV4_HOST.matchEntire(h)
    if (v4 != null) return (1..4).all { v4.groupValues[it].toInt() <= 255 }
    return IPV6_HOST.matches(h) || LOCAL_HOST.matches(h)
}

/** True when no Origin was sent, or when it is `http://` followed by the host,
 *  ignoring case. */
internal fun isOwnOrigin(origin: String?, host: String?): Boolean =
    origin == null || (host != null && origin.equals("http://$host", ignoreCase = true))

/** Answers 403 to every request whose Host is not an address or whose Origin
 *  is not this host. */
fun Application.refuseStrangers() {
    // The Plugins phase runs before routing, so every route is guarded.
    intercept(ApplicationCallPipeline.Plugins) {
        val host = call.request.headers[HttpHeaders.Host]
        val foreignHost = !isAddressHost(host)
        val strangerOnSocket =
            !isOwnOrigin(call.request.headers[HttpHeaders.Origin], host)
        if (foreignHost || strangerOnSocket) {
            call.respondText(
                "nope",
                status = HttpStatusCode.Forbidden,
            )
            // Stops the pipeline so no route handler runs after the 403.
            finish()
        }
    }
}
