package com.solvetix.tv.games.acro

import com.solvetix.tv.audio.Sfx

/** Reduce one submission (or a leave/rejoin redraw) in the write stage. */
private suspend fun AcroEngine.submit(
    ev: AcroEvent, roundNo: Int, rounds: Int, writeEnds: Long,
    letters: String, texts: LinkedHashMap<String, String>, env: AcroEnv,
) {
    when (ev) {
        is AcroEvent.Submit -> {
            // A submission from another round, stamped after writeEnds, from a gone player or
            // already answered is dropped silently; the first accepted text stands.
            if (ev.roundNo == roundNo && ev.at <= writeEnds && ev.playerId !in gone && ev.playerId !in texts) {
                val fixed = acroFit(letters, ev.text)
                // A refused text is not stored, so the same player may submit again.
                if (fixed == null) env.send(ev.playerId, AcroPayload.Refused(roundNo))
                else {
                    texts[ev.playerId] = fixed
                    env.send(ev.playerId, AcroPayload.Accepted(roundNo, fixed))
                    env.sfx(Sfx.Sound.POP, 1f)
                    runShowWrite(env, roundNo, rounds, letters, texts, writeEnds, this)
                }
            }
        }
        is AcroEvent.Left, is AcroEvent.Rejoined -> runShowWrite(env, roundNo, rounds, letters, texts, writeEnds, this)
        else -> Unit
    }
}
