package com.solvetix.tv.games.arcade

import com.solvetix.tv.audio.Sfx
import kotlinx.coroutines.delay

/** Plays the outro's sound cues: the [hero] sequence or a plain pause, then one pop per card. */
suspend fun runOutroSounds(hero: Boolean, cards: List<ToyAward>) {
    // The hero delays add up to 5000 ms, the same as the plain pause. Either way, the card pops
    // start at the same moment.
    if (hero) {
        delay(1985)
        Sfx.play(Sfx.Sound.POP)
        delay(800)
        Sfx.play(Sfx.Sound.POP)
        delay(1400)
        Sfx.play(Sfx.Sound.FANFARE)
        delay(815)
    } else {
        delay(5000)
    }
    // One beat per card.
    cards.forEach { _ ->
        Sfx.play(Sfx.Sound.POP)
        delay(500)
    }
}
