package com.solvetix.tv.games.vibecheck

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.state.Player

private suspend fun handleGuessEvent(
    event: VibeEvent,
    round: Int,
    guessEnds: Long,
    giver: Player,
    engine: VibeEngine,
    guesses: LinkedHashMap<String, Int>,
    env: VibeEnv,
    rounds: Int,
    card: VibeCard,
    clue: String,
) {
    when {
        event is VibeEvent.Guess -> {
            val who = event
            // Takes one guess per player: this round, on time, not from the giver or departed
            // players, in 0..100.
            if (who.roundNo == round && who.at <= guessEnds && who.playerId != giver.id &&
                who.playerId !in engine.gone && who.playerId !in guesses && who.value in 0..100
            ) {
                // Later guesses from the same player fail the key check above and are dropped.
                guesses[who.playerId] = who.value
                env.send(who.playerId, VibePayload.Locked(round, who.value))
                env.sfx(Sfx.Sound.POP, 1.0f)
                env.showGuess(round, rounds, card, giver, clue, guesses, guessEnds, engine)
            }
        }
        // Leaving or rejoining changes who is still expected, so the guess screen is redrawn.
        event is VibeEvent.Left || event is VibeEvent.Rejoined ->
            env.showGuess(round, rounds, card, giver, clue, guesses, guessEnds, engine)
        else -> Unit
    }
}
