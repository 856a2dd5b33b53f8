/*
 * Defines the messages of a quiz game as a sealed kotlinx.serialization hierarchy. Each subtype
 * marked with a SerialName implements BrainPayload and is told apart on decode by that name. The
 * other serializable classes, such as Award, Bet, Board, Curse, Line, Offer, Pack, ScoreLine,
 * Target and Toggle, are only rows nested inside those messages. Fields with default values may be
 * absent from input and then take the default.
 */
package com.solvetix.tv.games.bigbrain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BrainPayload {
    /**
     * Answering phase for question no out of `of`, with text q and choices a. Here yours is
     * nullable but, unlike the fields after players, has no default. locked and players count
     * answers in so far, and seconds falls back to 20.
     */
    @Serializable @SerialName("answers") data class Answers(
        val no: Int, val of: Int, val q: String, val a: List<String>,
        val seconds: Int = 20, val leftMs: Long, val yours: Int?, val locked: Int, val players: Int,
        val sabotage: Curse? = null,
        val wager: Int? = null,
        val yourPoints: Int? = null,
        val kind: String? = null,
        val img: String? = null,
    ) : BrainPayload

    /**
     * Row in Standings.awards; playerId is optional.
     */
    @Serializable
    data class Award(val title: String, val name: String, val detail: String, val playerId: String? = null)

    /**
     * Row in Reveal.bets pairing a player's bet with the resulting delta.
     */
    @Serializable
    data class Bet(val name: String, val bet: Int, val delta: Int)

    /**
     * Announces the pack for question no; ms is a duration in milliseconds.
     */
    @SerialName("category") @Serializable
    data class Category(val no: Int, val of: Int, val packId: String, val packName: String, val ms: Long) : BrainPayload

    // One player's row on the standings board; not a payload by itself.
    @Serializable
    data class Board(val playerId: String, val name: String, val score: Int, val rank: Int, val was: Int)
    /**
     * Progress update: locked answers out of players for question no.
     */
    @Serializable @SerialName("count")
    data class Count(val no: Int, val locked: Int, val players: Int) : BrainPayload

    /**
     * Nested in Question and Answers as their sabotage; only kind and byName are required, and the
     * other fields depend on kind.
     */
    @Serializable
    data class Curse(
        val kind: String,
        val byName: String,
        val order: List<Int>? = null,
        val atMs: Long? = null,
        val hide: Int? = null,
        val untilLeftMs: Long? = null,
    )
    /**
     * Lists names for question no; `of` defaults to 0 when absent from input.
     */
    @Serializable @SerialName("drink")
    data class Drink(val no: Int, val names: List<String>, val you: Boolean, val ms: Long,
                     val of: Int = 0) : BrainPayload
    /**
     * Numeric answer for question no.
     */
    @Serializable @SerialName("guess")
    data class Guess(val no: Int, val value: Int) : BrainPayload
    /**
     * Carries only a flag; over is false unless sent.
     */
    @Serializable @SerialName("full")
    data class Full(val over: Boolean = false) : BrainPayload
    /**
     * One letter tied to clue index clue of question no.
     */
    @Serializable @SerialName("letter")
    data class Letter(val no: Int, val clue: Int, val letter: String) : BrainPayload

    /**
     * Row in Sabotaged.lines; victimId is optional, while the names are always present.
     */
    @Serializable
    data class Line(val byName: String, val victimName: String, val kind: String, val victimId: String? = null)
    /**
     * Row in PickPack.packs naming one selectable pack.
     */
    @Serializable
    data class Offer(val id: String, val name: String)

    /**
     * Sequence of integers for question no.
     */
    @Serializable
    @SerialName("order")
    data class Order(val no: Int, val order: List<Int>) : BrainPayload

    /**
     * Confirms a pick with its points and the current locked/players count; wager stays null
     * unless set.
     */
    @Serializable
    @SerialName("locked")
    data class Locked(val no: Int, val pick: Int, val points: Int, val locked: Int, val players: Int, val wager: Int? = null) : BrainPayload
    /**
     * Final results. Its board holds ScoreLine rows, not Board, so it carries no names or ranks;
     * revealMs defaults to 4800.
     */
    @Serializable @SerialName("outro")
    data class Outro(
        val board: List<ScoreLine>,
        val how: String? = null,
        val award: String? = null,
        val awardDetail: String? = null,
        val drinks: Boolean = false,
        val revealMs: Long = 4800
    ) : BrainPayload

    /**
     * Row in Setup.packs; on reflects the state that Toggle in SetupSet changes.
     */
    @Serializable data class Pack(val id: String, val name: String, val count: Int, val on: Boolean)

    /**
     * Chooses a pack by id.
     */
    @SerialName("pack_pick")
    @Serializable
    data class PackPick(val id: String) : BrainPayload

    /**
     * Choice index pick for question no.
     */
    @SerialName("pick")
    @Serializable
    data class Pick(val no: Int, val pick: Int) : BrainPayload
    /** A pack choice; `picked` stays null until one has been made. */
    @Serializable
    @SerialName("pick_pack")
    data class PickPack(
      val no: Int,
      val of: Int,
      val pickerId: String,
      val pickerName: String,
      val you: Boolean,
      val packs: List<Offer>,
      val ms: Long,
      val picked: String? = null,
    ) : BrainPayload

    /** A pin placed at (`x`, `y`). */
    @Serializable
    @SerialName("pin")
    data class Pin(val no: Int, val x: Double, val y: Double) : BrainPayload

    /**
     * Reading phase before Answers: it carries the question text but no choices, and readMs gives
     * its length.
     */
    @Serializable
    @SerialName("question")
    data class Question(
        val no: Int,
        val of: Int,
        val packName: String,
        val q: String,
        val readMs: Long,
        val sabotage: Curse? = null,
        val wager: Int? = null,
        val kind: String? = null,
        val img: String? = null,
    ) : BrainPayload

    /**
     * Result of question no. right and yours index into a, and yours is null when no pick was
     * made. Unlike Answers, sabotage here is a SabotageState rather than a Curse.
     */
    @Serializable
    @SerialName("reveal")
    data class Reveal(
        val no: Int,
        val of: Int,
        val q: String,
        val a: List<String>,
        val right: Int,
        val yours: Int?,
        val points: Int,
        val total: Int,
        val rank: Int,
        val was: Int,
        val players: Int,
        val fact: String,
        val missed: List<String>,
        val sabotage: SabotageState? = null,
        val wager: Int? = null,
        val bets: List<Bet>? = null,
        val kind: String? = null,
        val img: String? = null,
        val credit: String? = null,
    ) : BrainPayload


    /** Request to sabotage the player [victimId] with the given [kind]. */
    @Serializable @SerialName("sabotage")
    data class Sabotage(val victimId: String, val kind: String) : BrainPayload

    /** Sabotage was refused, with a [reason]. */
    @Serializable @SerialName("sabotage_no")
    data class SabotageNo(val reason: String) : BrainPayload

    /** Sabotage was accepted. */
    @Serializable @SerialName("sabotage_ok")
    data class SabotageOk(val victimId: String, val victimName: String, val kind: String) : BrainPayload

    /**
     * Sent on its own and also nested in Reveal and Standings. When nested, the declared type is
     * this concrete class, so it is encoded without the type name.
     */
    @Serializable @SerialName("sabotage_state")
    data class SabotageState(
        val open: Boolean,
        val used: Boolean,
        val targets: List<Target>,
    ) : BrainPayload

    /**
     * Lists the sabotage lines for question no along with a display time ms.
     */
    @Serializable @SerialName("sabotaged")
    data class Sabotaged(
        val no: Int,
        val of: Int,
        val lines: List<Line>,
        val ms: Long,
    ) : BrainPayload

    /**
     * Minimal score row used by Outro.
     */
    @Serializable data class ScoreLine(val playerId: String, val score: Int)
    /** Setup state of a game. */
    @Serializable @SerialName("setup")
    data class Setup(
        val host: Boolean,
        val hostName: String,
        val mode: String,
        val packs: List<Pack>,
        val questions: Int,
        val choices: List<Int> = BRAIN_LENGTHS,
        val drinking: Boolean,
        val canStart: Boolean,
        val short: Int? = null,
    ) : BrainPayload
    /**
     * Every field defaults to null, so one message can change just the mode, one pack toggle or
     * the question count.
     */
    @Serializable @SerialName("setup_set")
    data class SetupSet(
        val mode: String? = null,
        val pack: Toggle? = null,
        val questions: Int? = null,
    ) : BrainPayload
    /**
     * Carries no fields, so its encoded form is only its type name.
     */
    @Serializable @SerialName("setup_start")
    data object SetupStart : BrainPayload
    /**
     * Board snapshot after question no; sabotage, half and awards are optional.
     */
    @Serializable @SerialName("standings")
    data class Standings(
        val no: Int, val of: Int, val board: List<Board>, val ms: Long,
        val sabotage: SabotageState? = null,
        val half: Boolean? = null,
        val awards: List<Award>? = null,
    ) : BrainPayload

    /**
     * Row in SabotageState.targets; taken marks a player already chosen.
     */
    @Serializable
    data class Target(val playerId: String, val name: String, val taken: Boolean)

    /**
     * Pack id with its desired on state, used by SetupSet.pack.
     */
    @Serializable
    data class Toggle(val id: String, val on: Boolean)

    /**
     * Wager phase showing the player's score and limit max; step defaults to 10.
     */
    @Serializable
    @kotlinx.serialization.SerialName("wager")
    data class Wager(
        val no: Int,
        val of: Int,
        val packId: String,
        val packName: String,
        val score: Int,
        val max: Int,
        val step: Int = 10,
        val ms: Long,
        val leftMs: Long,
        val yours: Int?,
        val locked: Int,
        val players: Int,
    ) : BrainPayload
    // ---- Wagering ----
    @Serializable
    @SerialName("wager_set")
    data class WagerSet(val no: Int, val bet: Int) : BrainPayload

    /**
     * Count of locked wagers out of players.
     */
    @Serializable
    @SerialName("wager_count")
    data class WagerCount(val locked: Int, val players: Int) : BrainPayload

    /**
     * Confirms the player's bet along with the locked/players count.
     */
    @Serializable
    @SerialName("wager_locked")
    data class WagerLocked(val bet: Int, val locked: Int, val players: Int) : BrainPayload
}
