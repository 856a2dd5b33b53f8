package com.solvetix.tv.update

import kotlinx.serialization.Serializable

/** Collected event lists: [shown], [ok], [plays], [crashes] and [feedback]. Every list defaults to
 *  empty, and [empty] tells whether all of them are. */
@Serializable
data class Lists(
    val shown: List<String> = emptyList(),
    val ok: List<String> = emptyList(),
    val plays: List<Play> = emptyList(),
    val crashes: List<Crash> = emptyList(),
    val feedback: List<Said> = emptyList(),
) { val empty get() = shown.isEmpty() && ok.isEmpty() && plays.isEmpty() && crashes.isEmpty() && feedback.isEmpty() }
