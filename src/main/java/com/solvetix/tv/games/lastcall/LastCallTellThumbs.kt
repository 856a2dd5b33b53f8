/*
 * Sends one player the current thumbs card through runCard. The card's mood comes from that
 * player's press state: early, tap, or none if they have not pressed.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.games.lastcall.LcPayload.Card
import com.solvetix.tv.games.lastcall.LcPayload.Option
import kotlin.jvm.internal.Ref

internal class LastCallTellThumbs(
    private val early: LinkedHashSet<String>,
    private val taps: ArrayList<String>,
    private val cardNo: Int,
    private val cards: Int,
    private val kind: LcKind,
    private val text: Ref.ObjectRef<String>,
    private val tap: List<Option>,
    private val go: Ref.BooleanRef,
    private val dealt: MutableMap<String, Card>,
    private val env: LcEnv,
) : suspend (String) -> Unit {
    override suspend fun invoke(playerId: String) {
                    // early is checked first, so an id found in both collections is given early.
                    val mood = when {
                        playerId in early -> "early"
                        playerId in taps -> "tap"
                        else -> null
                    }
                    // text and go are read from their shared refs on each call, so a resend
                    // carries any changes made after this object was built.
                    runCard(
                        dealt, env, playerId, Card(
                            cardNo, cards, kind.wire, kind.title, text.element,
                            tap, 0, mood, go.element,
                        )
                    )
    }
}
