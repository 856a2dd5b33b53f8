package com.solvetix.tv.audio

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/**
 * Procedural game audio. Notes are mixed into a float buffer and scaled to 0.8 of the
 * 16-bit range against the buffer's peak (peaks below 1.0 are left unscaled).
 */
object Synth {
    const val SAMPLE_RATE = 22050

    /** A single voice: freq <= 0 gives noise, square gives a ±0.6 square wave, else a sine with its octave. */
    data class Note(val atMs: Int, val freq: Double, val ms: Int, val gain: Double = 1.0, val square: Boolean = false)

    private const val C5 = 523.25
    private const val E5 = 659.25
    private const val G5 = 783.99
    private const val C6 = 1046.5
    private const val C4 = 261.63
    private const val D4 = 293.66
    private const val E4 = 329.63
    private const val G4 = 392.0
    private const val A4 = 440.0
    private const val C3 = 130.81
    private const val A3 = 220.0
    private const val G3 = 196.0
    private const val F3 = 174.61

    val tick = listOf(Note(0, 880.0, 60, 0.7))
    val ping = listOf(
        Note(0, 1318.51, 240, 0.9), Note(0, 2637.02, 160, 0.22),
        Note(70, 1975.53, 420, 0.7), Note(70, 3951.07, 240, 0.15)
    )
    val go = listOf(Note(0, C5, 90), Note(90, G5, 90), Note(180, C6, 260))
    val join = listOf(Note(0, E5, 80, 0.8), Note(80, G5, 140, 0.8))
    val reveal = listOf(Note(0, G4, 110), Note(110, C5, 110), Note(220, E5, 110), Note(330, G5, 380))
    val fanfare = listOf(
        Note(0, C5, 140), Note(150, C5, 140), Note(300, C5, 140), Note(450, E5, 300),
        Note(760, 587.32, 140), Note(910, E5, 140), Note(1060, G5, 700),
        Note(0, C4, 450, 0.5), Note(450, E4, 300, 0.5), Note(1060, C4, 700, 0.5)
    )
    val womp = listOf(
        Note(0, A3, 260, 1.0, true), Note(260, G3, 260, 1.0, true), Note(520, F3, 600, 1.0, true)
    )
    /**
     * Fifty noise hits 30 ms apart, each 45 ms long so they overlap; gain climbs from 0.35 to
     * 0.987.
     */
    val drumroll = List(50) { Note(it * 30, 0.0, 45, 0.35 + it * 0.013) }

    val record = listOf(
        Note(0, C5, 80), Note(80, E5, 80), Note(160, G5, 80),
        Note(240, C6, 80), Note(320, G5, 80), Note(400, C6, 500)
    )

    // Lobby loop: four chords of 2400 ms, played twice. Each chord has a bass note held
    // for the whole chord plus eight bell notes 300 ms apart picked from the chord.
    val lobbyLoop = buildList {
        val chords = listOf(
            listOf(C4, E4, G4, C5),
            listOf(A3, C4, E4, A4),
            listOf(F3, A3, C4, 349.22),
            listOf(G3, D4, G4, 587.32)
        )
        // Indexed by chord position, one bass pitch per chord.
        val bass = listOf(C3, 110.0, 87.305, 98.0)
        val knarl = listOf(0, 1, 2, 3, 2, 1, 2, 3)
        val new = listOf(0, 2, 1, 3, 2, 3, 1, 2)
        var t = 0
        repeat(2) {
            for ((b, ch) in chords.withIndex()) {
                add(Note(t, bass[b], 2400, 0.55))
                // The first pass plays knarl, the second new.
                val pat = if (it == 0) knarl else new
                for ((j, k) in pat.withIndex()) {
                    // Each bell lasts two steps, so the last one runs 300 ms into the next chord,
                    // and the whole loop ends at 19500 ms.
                    add(Note(t + j * 300, ch[k], 600, 0.45))
                }
                t += 2400
            }
        }
    }

    fun render(notes: List<Note>, tailMs: Int = 60): ShortArray {
        // Length covers the latest note end plus the tail, e.g. tick gives (60 + 60) * 22050 /
        // 1000 = 2646 samples; an empty list gives 1323 samples of silence.
        val n = ((notes.maxOfOrNull { it.atMs + it.ms } ?: 0) + tailMs) * SAMPLE_RATE / 1000
        val buf = FloatArray(n)
        // Fixed seed makes noise notes come out identical on every render.
        val rng = Random(7)
        for (nt in notes) {
            val start = nt.atMs * SAMPLE_RATE / 1000
            val len = nt.ms * SAMPLE_RATE / 1000
            for (i in 0 until len) {
                if (start + i >= n) break
                val t = i / SAMPLE_RATE.toDouble()
                // 4 ms linear attack, then exponential decay over the note
                val env = (i / 88.2).coerceAtMost(1.0) *
                    exp(-3.5 * i / len)
                val s = when {
                    nt.freq <= 0 -> rng.nextDouble(-1.0, 1.0)
                    nt.square -> if (sin(2 * Math.PI * nt.freq * t) >= 0) 0.6 else -0.6
                    else -> sin(2 * Math.PI * nt.freq * t) + 0.3 * sin(2 * Math.PI * nt.freq * 2 * t)
                }
                // Overlapping notes add together, so samples can exceed 1.0 before the final
                // scaling.
                buf[start + i] += (s * env * nt.gain).toFloat()
            }
        }
        // Peak is at least 1, so quiet sounds are never boosted; 0.8 leaves headroom, giving at
        // most about 26213.
        val peak = buf.maxOfOrNull { abs(it) }?.coerceAtLeast(1f) ?: 1f
        return ShortArray(n) { (buf[it] / peak * 0.8f * Short.MAX_VALUE).toInt().toShort() }
    }
}
