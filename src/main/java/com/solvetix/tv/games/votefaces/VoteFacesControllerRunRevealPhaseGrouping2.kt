/*
 * Uses each string as its own key; counting the grouping gives occurrences per distinct id.
 */
package com.solvetix.tv.games.votefaces

internal class VoteFacesControllerRunRevealPhaseGrouping2(@JvmField val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String) = element
}
