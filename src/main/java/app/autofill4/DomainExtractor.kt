/*
 * Derives a host string for the current autofill target. It uses the web domain when one is
 * present and otherwise a shortened package name. It then strips certain leading prefixes and
 * returns "" when nothing is found.
 */
package app.autofill4

import android.net.Uri
import autofill2.AutofillFieldCollector

object DomainExtractor {

    fun getRootDomain(uri: String): String? {
        // Splits on dots. "a.example.com" gives "example.com", "example.com" is kept as is, and
        // "localhost" gives null. For a package, "com.example.app" gives "example.app".
        val parts = uri.split(".")
        return when {
            parts.size < 2 -> null  // Invalid URI
            parts.size == 2 -> parts.joinToString(".")  // If it's like example.com, return as is
            else -> parts.subList(1, parts.size).joinToString(".")  // Drop the first label and join the rest
        }
    }

    /**
     * Extracts the host from the parsed assist structure.
     *
     * @param parsedStructure [AutofillFieldCollector] to extract host from.
     * @return The extracted host, or an empty string if none was found.
     */
    fun getHostFromStructure(parsedStructure: AutofillFieldCollector): String {
        var host =
            if (parsedStructure.webDomain != null) {
                Uri.parse("https://${parsedStructure.webDomain!!}").host
            } else getRootDomain(
                parsedStructure.packageName
            )

        // Strip domain parts we don't need
        if (parsedStructure.webDomain != null) {
            // "m." is dropped only for web domains, so "m.site.com" becomes "site.com".
            if (host != null && host.startsWith("m.")) {
                host = host.substring(2)
            }
        }
        // "www2." is removed whichever source the host came from.
        if (host != null && host.startsWith("www2.")) {
            host = host.removePrefix("www2.")
        }

        // An invalid domain or a package without a dot gives an empty string.
        return host ?: ""
    }
}
