/*
 * Decides from an exception's cause chain whether a driver download failure lies with the user
 * (file access denied, or a network block) or with the application, and writes a message for the
 * network-block case. The first HttpStatusException in the chain decides whether the request was
 * blocked. Only when the chain has none do host, socket or TLS exceptions count as a block. A
 * proxy vendor is named only when its name appears in that HTTP body.
 */
package unnamed

import java.net.SocketException
import java.net.UnknownHostException
import java.nio.file.AccessDeniedException
import javax.net.ssl.SSLException

private val proxyVendors = listOf(
    "Zscaler", "Netskope", "Blue Coat", "Forcepoint", "FortiGuard", "Umbrella", "Squid", "Sophos", "McAfee"
)

/** Classifies a download or install failure as a user or application error. */
fun classify(e: Throwable): ErrorCategory =
    if (isAccessDenied(e) || isNetworkBlocked(e)) ErrorCategory.USER else ErrorCategory.APPLICATION

/** Wording for a download blocked by the network, or `null` when the failure is not such a block. */
fun describeDownloadFailure(driverName: String, e: Throwable): String? {
    if (!isNetworkBlocked(e)) {
        return null
    }
    val vendor = findProxyVendor(e)
    val by = vendor ?: "the network"
    return "The $driverName JDBC driver could not be downloaded: $by stopped the request before it reached the " +
            "Tablewright repository.\n" +
            "Ask whoever runs the network to allow tablewright.example, or download the driver on another machine and " +
            "add its files in the JDBC Drivers Manager."
}

private fun isAccessDenied(e: Throwable): Boolean =
    generateSequence(e) { it.cause }.any { it is AccessDeniedException }

private fun isNetworkBlocked(e: Throwable): Boolean {
    val http = generateSequence(e) { it.cause }.firstNotNullOfOrNull { it as? HttpStatusException }
    if (http != null) {
        // An HTML body marks a block at any status, so a 200 or 404 reply holding an HTML page
        // counts as blocked too.
        return http.statusCode == 403 || http.statusCode == 407 || http.statusCode >= 500
                || looksLikeHtmlPage(http.body)
    }
    return generateSequence(e) { it.cause }
        .any { it is UnknownHostException || it is SocketException || it is SSLException }
}

/** True when the start of [body] looks like an HTML page. */
private fun looksLikeHtmlPage(body: String): Boolean {
    // Only the first 200 characters after leading whitespace are checked, case-insensitively, so
    // an empty body gives false.
    val start = body.trimStart().take(200).lowercase()
    return start.startsWith("<!doctype html") || start.startsWith("<html") || start.contains("<!--#")
}

private fun findProxyVendor(e: Throwable): String? {
    val body = generateSequence(e) { it.cause }.firstNotNullOfOrNull { it as? HttpStatusException }?.body ?: return null
    // The first listed name found in the body wins, ignoring case. If nothing matches, the message
    // says "the network".
    return proxyVendors.firstOrNull { body.contains(it, ignoreCase = true) }
}
