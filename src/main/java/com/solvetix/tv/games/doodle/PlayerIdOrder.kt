package com.solvetix.tv.games.doodle

import com.solvetix.tv.state.Player

import kotlin.comparisons.compareValues

// Orders players by the position of their id in the given order list.
internal class PlayerIdOrder<T>(private val order: List<String>) : Comparator<Any?> {
    /**
     * Ids missing from order get index -1 and sort before all listed players.
     */
    override fun compare(o: Any?, o1: Any?): Int = compareValues(
        (order.indexOf((o as Player).id)), (order.indexOf((o1 as Player).id))
    )
}
