/*
 * Deals a card with no options to one player, reading the text ref when called, and records it in
 * the dealt map for the closed resend.
 */
package com.solvetix.tv.games.lastcall

import kotlin.jvm.internal.Ref

/** Deal this card to one player. */
internal class LastCallOutcomeTell(
    private val cardNo: Int, private val cards: Int,
    private val kind: LcKind, private val text: Ref.ObjectRef<String>,
    private val dealt: MutableMap<String, LcPayload.Card>, private val env: LcEnv,
) {
    suspend operator fun invoke(id: String) {
        runCard(dealt, env, id, LcPayload.Card(cardNo, cards, kind.wire, kind.title, text.element))
    }
}
