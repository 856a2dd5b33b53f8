package com.solvetix.tv.game

import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * The short-lived window in which a phone may be paired as admin by typing a code.
 *
 * One window at a time: opening another one replaces the first, whose code then
 * stops working. After too many wrong guesses the window is spent.
 *
 * The expiry is read through an injected clock.
 */
class AdminPairing(
    private val rng: Random = SecureRandom().asKotlinRandom(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var code: String? = null
    private var expiresAt: Long = 0L
    private var wrong: Int = 0

    /** Open a fresh window and show its code. Anything already open stops working. */
    @Synchronized
    fun open(): String {
        // Four digits, each 0 to 9, give 10,000 codes; leading zeros are kept, as in "0427".
        val fresh = (0 until CODE_LENGTH).joinToString("") { rng.nextInt(10).toString() }
        code = fresh
        expiresAt = now() + CODE_LIFE_MS
        // Each new window gets its own full allowance of wrong guesses.
        wrong = 0
        return fresh
    }

    @Synchronized fun close() { code = null }

    /** The live code, or null if no window is open or it has run out. */
    @Synchronized
    fun current(): String? {
        val c = code ?: return null
        // At exactly expiresAt the code has already run out.
        return if (now() >= expiresAt) null else c
    }

    /** How long the open window has left, in ms. */
    @Synchronized
    fun millisLeft(): Long = if (current() == null) 0L else expiresAt - now()

    /**
     * Try a code someone typed. The window closes on a match, or once it has been
     * wrong too many times.
     */
    @Synchronized
    fun claim(attempt: String): Boolean {
        // A closed or expired window refuses every attempt and counts none as wrong.
        val c = current() ?: return false
        // Only surrounding spaces are forgiven.
        if (attempt.trim() == c) {
            code = null
            return true
        }
        // The fifth miss closes the window, so at most 5 codes are tried per window.
        wrong++
        if (wrong >= MAX_WRONG) code = null
        return false
    }

    companion object {
        const val CODE_LENGTH = 4

        /** How long a pairing window stays open, in ms. */
        const val CODE_LIFE_MS = 120_000L

        /** Wrong guesses before the window is spent. */
        const val MAX_WRONG = 5
    }
}
