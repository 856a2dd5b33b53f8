package com.solvetix.tv.net

/** Token bucket: refills at [perSecond] up to [burst]; each allowed call spends one token. */
class RateLimit(private val perSecond: Double, private val burst: Double, private val nanos: () -> Long = System::nanoTime) {
  private var tokens = burst
  private var last = nanos()
  fun allow(): Boolean { val now = nanos(); tokens = (tokens + (now - last) / 1e9 * perSecond).coerceAtMost(burst); last = now; if (tokens < 1) return false; tokens -= 1; return true }
}
