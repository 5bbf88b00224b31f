package io.github.prilador.dsucontroller

import java.net.Inet4Address
import java.net.InetAddress

fun listenerAddresses(addresses: Iterable<InetAddress>): Set<String> =
    addresses.filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }.toSet()
