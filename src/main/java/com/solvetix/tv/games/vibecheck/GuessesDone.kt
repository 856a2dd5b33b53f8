package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.state.Player
import kotlin.jvm.internal.Ref

private suspend fun guessesDone(
    guessEnds: Long,
    lastSec: Ref.IntRef,
    env: VibeEnv,
    round: Int,
    rounds: Int,
    card: VibeCard,
    giver: Player,
    clue: String,
    guesses: LinkedHashMap<String, Int>,
    engine: VibeEngine,
): Boolean {
    val sec = env.secs(guessEnds)
    // Redraws once per displayed second.
    if (sec != lastSec.element) {
        lastSec.element = sec
        env.showGuess(round, rounds, card, giver, clue, guesses, guessEnds, engine)
    }
    // With no guessers left, `all` is true and guessing ends at once.
    return env.guessers(engine, giver).all { guesses.containsKey(it.id) }
}
