package com.solvetix.tv

import androidx.compose.runtime.MutableIntState
import com.solvetix.tv.audio.Sfx

/** Plays the join chime when the lobby headcount went up, then records the new headcount. */
internal fun playJoinIfIncreased(headcount: Int, lastHeadcount: MutableIntState) {
    if (headcount > lastHeadcount.intValue) Sfx.play(Sfx.Sound.JOIN)
    // Stored even when the count fell, so a later rejoin chimes again.
    lastHeadcount.intValue = headcount
}
