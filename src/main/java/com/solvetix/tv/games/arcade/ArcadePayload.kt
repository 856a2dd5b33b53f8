/*
 * Defines the message variants that kotlinx.serialization can encode and decode through the sealed
 * ArcadePayload interface. Each variant is a data class tagged with its own serial name, which is
 * how a decoder picks the concrete class. Every variant except Final carries a roundNo. Fields
 * with defaults may be left out of the input and still decode, while fields without defaults are
 * required.
 */
package com.solvetix.tv.games.arcade

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ArcadePayload {
    /**
     * With roundNo defaulting to 0, input holding only the discriminator still decodes to Waiting.
     */
    @Serializable @SerialName("waiting")
    data class Waiting(val roundNo: Int = 0) : ArcadePayload

    /** Splash shown before a round starts. */
    @Serializable @SerialName("intro")
    data class Intro(
        val roundNo: Int,
        val totalRounds: Int,
        val gameKey: String,
        val title: String,
        /** One-line how-to-play. */
        val howTo: String,
        /** Seconds until GO. */
        val countdownSeconds: Int,
        /** Current house record for this game, null if there is none. */
        val houseRecord: String? = null,
        val toys: Map<String, Int>? = null,
    ) : ArcadePayload

    /** Per-player real-time status during a round. */
    @Serializable @SerialName("live")
    data class Live(
        val roundNo: Int,
        val kind: String,
        val n: Int = 0,
        val m: Int = 0,
        val ms: Long = 0,
        val id: String? = null,
        val text: String? = null,
        val opts: List<Opt> = emptyList(),
        /** Held time in ms. */
        val heldMs: Long? = null,
        val total: Int? = null,
    ) : ArcadePayload

    /**
     * Opt does not implement ArcadePayload and has no serial name, so it is only serialized as an
     * element of Live.opts.
     */
    @Serializable data class Opt(val id: String, val name: String, val color: Int)

    /**
     * roundNo, gameKey, durationMs and seed have no defaults, so decoding fails if any of them is
     * missing.
     */
    @Serializable @SerialName("go")
    data class Go(
        val roundNo: Int,
        val gameKey: String,
        val durationMs: Long,
        val seed: Long,
        /** Non-null when this Go resumes a round. */
        val resumeScore: Int? = null,
        val resumeDisplay: String? = null,
        val totalRounds: Int? = null,
        val title: String? = null,
    ) : ArcadePayload

    @Serializable @SerialName("stop")
    data class Stop(val roundNo: Int) : ArcadePayload

    /**
     * yourRank and yourDisplay are nullable but have no default, so with default Json settings
     * their keys must be present even when the value is null.
     */
    @Serializable @SerialName("results")
    data class Results(
        val roundNo: Int, val title: String,
        val yourRank: Int?, val yourDisplay: String?, val yourPoints: Int,
        val playerCount: Int, val drink: Boolean = false, val newRecord: Boolean = false,
        val gameKey: String? = null,
        val toy: Int? = null,
        val last: Boolean = false,
    ) : ArcadePayload

    @Serializable @SerialName("act")
    data class Act(val roundNo: Int, val kind: String, val n: Int = 0, val id: String? = null) : ArcadePayload

    @Serializable @SerialName("final")
    data class Final(
        val yourRank: Int?, val yourTotal: Int, val playerCount: Int = 0,
        val room: String? = null, val how: String? = null, val award: String? = null,
        val awardDetail: String? = null,
        val drinks: Boolean? = null, val revealMs: Long? = null, val tied: Boolean? = null,
        val toy: Int? = null, val winners: Int? = null, val players: Int? = null,
        val last: Boolean? = null,
    ) : ArcadePayload

    @Serializable @SerialName("score")
    data class Score(
        val roundNo: Int, val score: Int, val display: String = "", val done: Boolean = false,
    ) : ArcadePayload
}
