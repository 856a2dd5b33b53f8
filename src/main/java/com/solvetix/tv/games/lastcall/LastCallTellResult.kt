package com.solvetix.tv.games.lastcall

/** Send the outcome to one player: their own verdict and their own tab. */
internal class LastCallTellResult(
    private val env: LcEnv, private val cardNo: Int, private val kind: LcKind,
    private val outcome: LastCallEngine.Outcome, private val drinks: Map<String, Int>,
    private val engine: LastCallEngine,
) {
    suspend operator fun invoke(id: String) {
        // A player missing from drinks or from the engine's sips is sent 0 for that figure.
        env.send(id, LcPayload.Result(
            cardNo = cardNo, title = kind.title, headline = outcome.headline,
            sips = drinks[id] ?: 0, total = engine.sips[id] ?: 0))
    }
}
