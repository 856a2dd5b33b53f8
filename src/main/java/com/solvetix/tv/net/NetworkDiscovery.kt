/*
 * Finds this device's IPv4 address on the local network, first from the Wi-Fi connection info,
 * else the first IPv4 address on any up, non-loopback interface, and gives null when neither has
 * one.
 */
package com.solvetix.tv.net

import android.content.Context
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkDiscovery {
    /** Null when there is no usable local address. */
    fun findLanIp(context: Context): String? = wifiIp(context) ?: firstIPv4OnUpInterface()

    private fun wifiIp(context: Context): String? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        @Suppress("DEPRECATION")
        val raw = wifi.connectionInfo?.ipAddress ?: 0
        // Zero means Wi-Fi reports no address.
        if (raw == 0) return null
        return "${raw and 0xff}.${raw shr 8 and 0xff}.${raw shr 16 and 0xff}.${raw shr 24 and 0xff}"
    }

    private fun firstIPv4OnUpInterface(): String? = try {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull()?.hostAddress
    } catch (e: Exception) {
        // Any exception while listing interfaces gives null.
        null
    }
}
