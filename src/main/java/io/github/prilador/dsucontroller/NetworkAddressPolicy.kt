/*
 * Keeps only the IPv4 addresses from a collection, as distinct text strings.
 */
package io.github.prilador.dsucontroller

import java.net.Inet4Address
import java.net.InetAddress

fun Iterable<InetAddress>.listenerAddresses(): Set<String> =
    filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }.toSet()
