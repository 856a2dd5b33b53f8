/*
 * Holds lobby limits and pure helpers over lobby data: player text becomes a custom prompt in a
 * fixed form or null, names get a numbered suffix to stay unique, and series scores become ranked
 * standings.
 */
@file:JvmName("GameStateKt")

package com.solvetix.tv.state

const val MAX_NAME = 16

const val MAX_PLAYERS = 10

private const val ROOM_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no 0/O/1/I
private const val ROOM_CODE_LEN = 4

const val CUSTOM_BLANKIES = "blankies"

const val CUSTOM_VOTEFACES = "votefaces"

private const val CUSTOM_PROMPT_MAX_LEN = 90

const val CUSTOM_PROMPTS_MAX = 40

/** Cleans a player-written prompt for the given custom kind; null when it can't be used. */
fun normalizeCustomPrompt(kind: String, raw: String): String? {
    // Collapses whitespace, keeps at most 90 characters, then trims again; anything under 3
    // characters is refused.
    val line = raw.replace(Regex("\\s+"), " ").trim().take(CUSTOM_PROMPT_MAX_LEN).trim()
    if (line.length < 3) return null
    return when (kind) {
        CUSTOM_VOTEFACES -> {
            // "Most likely to cry!" leaves the tail "cry", which becomes "most likely to cry".
            val tail = line.removePrefix("most likely to").removePrefix("Most likely to").trim().trimEnd(*charArrayOf('.', '!', '?'))
            if (tail.length < 3) null else "most likely to $tail"
        }
        CUSTOM_BLANKIES -> {
            val blanks = Regex("_+").findAll(line).count()
            when {
                blanks == 1 -> line.replace(Regex("_+"), "___")
                blanks == 0 -> "${line.trimEnd(*charArrayOf('.', '!', '?', ':'))}: ___"
                else -> null
            }
        }
        else -> null
    }
}

/** Returns [name], or the first " 2", " 3", ... variant (kept within [MAX_NAME]) not already taken, ignoring case. */
fun uniqueName(name: String, taken: List<String>): String {
    fun free(candidate: String) = taken.none { it.equals(candidate, ignoreCase = true) }
    if (free(name)) return name
    var i = 2
    while (true) {
        val suffix = " $i"
        // "Alexandria Smith" (16 characters) taken: with suffix " 2" it keeps 14 characters,
        // giving "Alexandria Smi 2".
        val candidate = "${name.take(MAX_NAME - suffix.length).trimEnd()}$suffix"
        if (free(candidate)) return candidate
        i++
    }
}

/** Series-to-date, highest first, then by name; equal scores share a rank. */
fun nightStandings(state: GameState.LobbyState): List<GameState.NightStanding> {
    val ordered = state.players.sortedWith(
        compareByDescending<Player> { state.seriesScores[it.id] ?: 0 }.thenBy { it.name },
    )
    var rank = 0
    var lastScore: Int? = null
    return ordered.mapIndexed { i, player ->
        val score = state.seriesScores[player.id] ?: 0
        // Scores 9, 9, 4 give ranks 1, 1, 3.
        if (lastScore == null || score != lastScore) rank = i + 1
        lastScore = score
        GameState.NightStanding(player, score, state.seriesTitles[player.id].orEmpty().toList(), rank)
    }
}
