/*
 * Handles events during a thumbs card. A valid tap goes into taps if it came at or after go, and
 * into early otherwise. Each accepted tap is recorded through runPicked and gets its own sound.
 * The board is redrawn after every event, whether or not anything was accepted.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.games.lastcall.LcPayload.Card
import com.solvetix.tv.games.lastcall.LcPayload.Picked
import kotlin.jvm.internal.Ref

internal class LastCallThumbsEvents(
    private val cardNo: Int,
    private val ends: Long,
    private val engine: LastCallEngine,
    private val early: LinkedHashSet<String>,
    private val taps: ArrayList<String>,
    private val goAt: Long,
    private val go: Ref.BooleanRef,
    private val env: LcEnv,
    private val dealt: MutableMap<String, Card>,
    private val cards: Int,
    private val kind: LcKind,
    private val text: Ref.ObjectRef<String>,
) : suspend (LcEvent) -> Unit {
    override suspend fun invoke(event: LcEvent) {
                    if (event is LcEvent.Pick) {
                        val id = event.playerId
                        // Each player gets one press per card. It must be for this card, within
                        // the deadline, from a player who is not gone and not already filed, and
                        // carry the choice tap.
                        if (event.cardNo == cardNo && event.at <= ends && id !in engine.gone
                            && id !in early && id !in taps && event.choice == "tap"
                        ) {
                            // A stamped press is judged against the go time; an unstamped
                            // one by whether go has already happened.
                            if (if (event.at != 0L) event.at >= goAt else go.element) {
                                taps.add(id); runPicked(dealt, env, id, Picked(cardNo, "tap"))
                                env.sfx(Sfx.Sound.POP, 1.0f)
                            } else {
                                early.add(id); runPicked(dealt, env, id, Picked(cardNo, "early"))
                                env.sfx(Sfx.Sound.WOMP, 1.3f)
                            }
                        }
                    }
                    // This line is outside the Pick check, so non-pick events and ignored presses
                    // still refresh the board.
                    runThumbsShow(env, cardNo, cards, kind, text, early, taps, go, engine)
    }
}
