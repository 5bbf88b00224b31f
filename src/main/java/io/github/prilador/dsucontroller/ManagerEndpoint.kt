/*
 * Parses and validates a manager's IPv4 address and port, from either a scanned QR link or manual
 * entry, and stores them in SharedPreferences. fromQr checks the link's shape and query fields,
 * then passes the decoded strings to fromManual, which runs every address and port check. load
 * also goes through fromManual, so stored values must pass the same rules, and it returns null
 * when they fail.
 */
package io.github.prilador.dsucontroller

import android.content.SharedPreferences
import java.net.URI
import java.net.URLDecoder

data class ManagerEndpoint(val ip: String, val port: Int) {
    fun save(prefs: SharedPreferences) =
        prefs.edit().putString("manager_ip", ip).putInt("manager_port", port).apply()

    fun forget(prefs: SharedPreferences) =
        prefs.edit().remove("manager_ip").remove("manager_port").apply()

    companion object {
        fun fromQr(payload: String): ManagerEndpoint {
            require(payload.length <= 2048) { "QR payload is too large." }
            val uri = try {
                URI(payload.trim())
            } catch (_: Exception) {
                throw IllegalArgumentException("Not a supported DSU Manager QR code.")
            }
            require(
                uri.scheme.equals("dsu-controller", ignoreCase = true) &&
                    uri.rawAuthority.equals("connect", ignoreCase = true) &&
                    uri.rawPath.isNullOrEmpty() &&
                    uri.rawFragment == null
            ) { "Expected a DSU Manager connection QR, not a layout QR or website." }
            val fields = mutableMapOf<String, String>()
            // Each &-separated part must contain an '='; an empty query splits into one empty
            // part, which fails this check.
            uri.rawQuery.orEmpty().split('&').forEach { part ->
                val pair = part.split('=', limit = 2)
                require(pair.size == 2) { "Invalid QR query fields." }
                val key = try {
                    URLDecoder.decode(pair[0], "UTF-8")
                } catch (_: IllegalArgumentException) {
                    throw IllegalArgumentException("Invalid QR text encoding.")
                }
                val value = try {
                    URLDecoder.decode(pair[1], "UTF-8")
                } catch (_: IllegalArgumentException) {
                    throw IllegalArgumentException("Invalid QR text encoding.")
                }
                require(key in setOf("", "port") && !fields.containsKey(key)) {
                    "Unsupported or duplicate QR fields. Nothing was saved."
                }
                fields[key] = value
            }
            require(fields.keys == setOf("", "port")) { "QR must contain one IP and one port." }
            return fromManual(fields.getValue(""), fields.getValue("port"))
        }

        fun fromManual(ip: String, port: String): ManagerEndpoint {
            // Lengths are checked on the raw input before trimming, so surrounding whitespace
            // counts toward the 15-character limit.
            require(ip.length <= 15 && port.length <= 5) { "Address or port is too long." }
            val octets = ip.trim().split('.')
            // Only ASCII digits are accepted, not other Unicode digits
            val validIp = octets.size == 4 && octets.all {
                it.isNotEmpty() && it.length <= 3 && it.all { c -> c in '0'..'9' } &&
                    it.toIntOrNull() in 0..255
            }
            require(validIp) { "Enter a valid PC IPv4 address." }
            val p = octets.map(String::toInt)
            require(p[0] in 1..223 && p[0] != 127) {
                "Use the PC's unicast LAN address, not loopback, multicast or an unspecified address."
            }
            require(port.isNotEmpty() && port.all { c -> c in '0'..'9' }) {
                "Port must be a decimal number."
            }
            val portNumber = port.toIntOrNull()
            require(portNumber != null && portNumber in 1..65535) { "Port must be between 1 and 65535." }
            return ManagerEndpoint(p.joinToString("."), portNumber)
        }

        // Missing keys give an empty IP and port 0, which fromManual rejects, so load returns
        // null.
        fun load(prefs: SharedPreferences) = runCatching {
            fromManual(
                prefs.getString("manager_ip", "").orEmpty(),
                prefs.getInt("manager_port", 0).toString()
            )
        }.getOrNull()
    }
}
