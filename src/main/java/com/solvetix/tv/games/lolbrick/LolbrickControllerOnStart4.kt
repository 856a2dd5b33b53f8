package com.solvetix.tv.games.lolbrick

private suspend fun LolbrickController.onStartSlotLoop(slot: LolbrickController.Slot) {
    // Before each queued payload, push the latest status if it is newer than the last one sent.
    var sent = -1L                                    // last rev pushed — old ones are junk
    // Each queued payload triggers the status check, but only Event payloads are themselves sent
    // on.
    for (msg in slot.out) {
        slot.latest?.let { snap ->
            if (snap.rev > sent) { send(slot.player.id, snap); sent = snap.rev }
        }
        if (msg is BrickPayload.Event) send(slot.player.id, msg)   // never losable
    }
}
