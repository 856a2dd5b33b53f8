package com.solvetix.tv.games.acro

/** Tells the reveal screen, plus this player's own line and points. */
internal suspend fun tellReveal(
    env: AcroEnv,
    roundNo: Int,
    letters: String,
    wireLines: List<AcroPayload.Line>,
    lines: List<AcroScreen.Line>,
    engine: AcroEngine,
    playerId: String,
) {
    // A player with no line this round gets 0 points, and one without a score gets 0.
    val mine = lines.firstOrNull { it.author.id == playerId }
    env.send(
        playerId,
        AcroPayload.Reveal(
            roundNo,
            letters,
            wireLines,
            mine?.points ?: 0,
            engine.scores[playerId] ?: 0,
        ),
    )
}
