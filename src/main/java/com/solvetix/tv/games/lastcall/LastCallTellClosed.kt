package com.solvetix.tv.games.lastcall

/** The card closed: resend this player's card, marked closed, with no time left. */
internal class LastCallTellClosed(
    private val dealt: Map<String, LcPayload.Card>, private val env: LcEnv,
) {
    suspend operator fun invoke(id: String) {
        // Players never dealt this card get nothing; the resent copy keeps its number, kind and
        // text.
        dealt[id]?.let { env.send(id, it.copy(seconds = 0, closed = true)) }
    }
}
