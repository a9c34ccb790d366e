/*
 * Holds string helpers for DNS handling: they decode hex-encoded text, reduce a URL-like whitelist
 * entry to its bare host, and split an endpoint into host and port. parseHostPort tries the
 * bracketed, multi-colon and single-colon forms in that order, then falls back to the ipaddress
 * HostName parser.
 */
package app.dns.net

import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import inet.ipaddr.Address
import inet.ipaddr.HostName
import java.nio.charset.StandardCharsets

/**
 * Domain name string related utilities
 */
object DomainParser {
    fun stripHexPrefix(rawHex: String) = rawHex.removePrefix("0x")
    /**
     * Each pair of hex digits becomes one byte, and the bytes are decoded as UTF-8, so "0x4142"
     * gives bytes 0x41 and 0x42. A non-hex pair throws NumberFormatException.
     */
    fun hexToUtf8(input: String): String =
            stripHexPrefix(input).chunked(2).map { it.toInt(16).toByte() }.toByteArray().toString(StandardCharsets.UTF_8)

    fun normalizeDomain(wd: WhitelistedDomain) =
        wd.domain
                // remove ...://
                .replaceFirst("^[^:/]*://".toRegex(), "")
                // remove www.
                .replaceFirst("^www\\.".toRegex(), "")
                // remove /query and after
                .substringBefore("/")
                .substringBefore("?")
                .substringBefore("#")

    fun parseHostPort(endpoint: String?): Pair<String, Int> {
        // 1. Проверка на null и пустую строку
        if (endpoint.isNullOrBlank()) return "" to 0

        val cleanEndpoint = endpoint.trim()

        // 2. Адрес в квадратных скобках: [IPv6]
        if (cleanEndpoint.startsWith("[") && cleanEndpoint.endsWith("]")) {
            // Only input ending in "]" reaches here; for example, "[::1]" gives host "::1" and
            // port 0.
            val closingBracket = cleanEndpoint.indexOf(']')
            val host = cleanEndpoint.substring(1, closingBracket)
            val portPart = cleanEndpoint.substring(closingBracket + 1)
            val port = portPart.removePrefix(":").toIntOrNull() ?: 0
            return host to port
        }

        // 3. IPv6 с портом: ищем последнее двоеточие
        val lastColonIndex = cleanEndpoint.lastIndexOf(':')

        // Если двоеточие есть, но оно не на первой позиции (защита от ":8080")
        if (lastColonIndex > 0) {
            val potentialPort = cleanEndpoint.substring(lastColonIndex + 1)

            // Проверяем, является ли то, что после последнего двоеточия, валидным портом
            if (potentialPort.toIntOrNull() != null) {
                val potentialHost = cleanEndpoint.substring(0, lastColonIndex)

                // Если до последнего двоеточия есть ещё два или больше двоеточий,
                // это IPv6-адрес с портом.
                if (potentialHost.count { it == ':' } >= 2) {
                    // "fe80::1:53" splits at the last colon into "fe80::1" and 53, while a host
                    // with fewer than two colons falls through to the host:port check.
                    return potentialHost to potentialPort.toInt()
                }
            }
        }

        // 4. Простой формат host:port
        val parts = cleanEndpoint.split(":")
        if (parts.size == 2 && parts[1].toIntOrNull() != null) {
            return parts[0] to (parts[1].toIntOrNull() ?: 0)
        }

        // Если это IP или формат, который не распарсился любыми двоеточиями
        return try {
            // "::1" arrives here because it splits into three parts; HostName yields the address
            // "::1" and no port, so the result is ("::1", 0).
            val host = HostName(cleanEndpoint)
            val addr: Address? = host.asAddress()
            val ipAddress: String? = addr?.toString()
            val port: Int? = host.port

            (ipAddress ?: cleanEndpoint) to (port ?: 0)
        } catch (e: Exception) {
            cleanEndpoint to 0
        }
    }
}
