/*
 * Handles events while a choose card is open. A valid Pick is stored in picks, handed to runPicked
 * for that player, and followed by a sound and a board refresh. Left and Rejoined events only
 * refresh the board and, with room-wide options, resend to askers who have not picked. picks keeps
 * insertion order, so its entries follow the order in which picks were accepted.
 */
package com.solvetix.tv.games.lastcall

import com.solvetix.tv.audio.Sfx
import com.solvetix.tv.games.lastcall.LcPayload.Card
import com.solvetix.tv.games.lastcall.LcPayload.Option
import com.solvetix.tv.games.lastcall.LcPayload.Picked
import com.solvetix.tv.state.Player

internal class LastCallChooseEvents(
    private val cardNo: Int,
    private val ends: Long,
    private val engine: LastCallEngine,
    private val picks: LinkedHashMap<String, String>,
    private val askers: () -> List<Player>,
    private val options: (String) -> List<Option>,
    private val env: LcEnv,
    private val roomOptions: Boolean,
    private val dealt: MutableMap<String, Card>,
    private val screen: (Set<String>, Int) -> LcScreen,
    private val tell: suspend (String) -> Unit,
) : suspend (LcEvent) -> Unit {
    override suspend fun invoke(event: LcEvent) {
        when (event) {
            is LcEvent.Pick -> {
                // Ignores a pick for another card, one stamped after the deadline, one from a gone
                // player, or a second pick from anyone, so the first accepted pick is final.
                if (event.cardNo != cardNo || event.at > ends
                    || event.playerId in engine.gone || event.playerId in picks
                ) return
                val asker = askers().any { it.id == event.playerId }
                // The sender must be a current asker, and the choice must match an option id
                // offered to that player; otherwise nothing changes.
                if (!asker || options(event.playerId).none { it.id == event.choice }) return
                picks[event.playerId] = event.choice
                runPicked(dealt, env, event.playerId, Picked(cardNo, event.choice))
                env.sfx(Sfx.Sound.POP, 1.0f)
                runChooseShow(env, screen, picks, ends)
            }
            is LcEvent.Left, is LcEvent.Rejoined -> {
                // Refresh the board; with room-wide options, tell everyone who hasn't picked yet.
                runChooseShow(env, screen, picks, ends)
                if (roomOptions) askers().filter { it.id !in picks }.forEach { tell(it.id) }
            }
        }
    }
}
