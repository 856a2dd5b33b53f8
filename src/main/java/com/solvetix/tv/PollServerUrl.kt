package com.solvetix.tv

import android.content.Context
import com.solvetix.tv.net.NetworkDiscovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls the device IP every 3 s and publishes it as the server URL. A missing IP only clears
 *  the URL after 2 consecutive misses, so a single failed lookup keeps the last URL. */
internal suspend fun MainActivity.pollServerUrl() {
    var misses = 0
    while (true) {
        val ip = withContext(Dispatchers.IO) { fetchIp(this@pollServerUrl) }
        // Any successful lookup resets the count, so only two failed lookups in a row count as
        // lost.
        if (ip != null) misses = 0 else misses++
        if (ip != null || misses >= 2) {
            // A null ip here means two misses in a row, so the URL is cleared.
            gameState.setServerUrl(ip?.let { "http://$it:8080" })
        }
        delay(3_000L)
    }
}

private fun fetchIp(context: Context): String? = NetworkDiscovery.findLanIp(context)
