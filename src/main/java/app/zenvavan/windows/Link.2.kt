package app.zenvavan.windows

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Environment variable first, then the host name, then a fixed label; capped at 40 characters.
 */
fun computerName(): String =
    (System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "Windows PC").take(40)

/**
 * Only site-local IPv4 addresses on up, non-loopback, non-virtual interfaces; any failure gives an
 * empty list.
 */
fun localAddresses(): List<Inet4Address> =
    runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
    }.getOrDefault(emptyList())
