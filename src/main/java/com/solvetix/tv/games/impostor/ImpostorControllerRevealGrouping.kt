package com.solvetix.tv.games.impostor

/**
 * Groups the strings of a sequence by themselves, for counting equal entries.
 */
private class ImpostorControllerRevealGrouping(private val source: Iterable<String>): Grouping<String, String> {

        override fun sourceIterator(): Iterator<String> = source.iterator()

        /**
         * Each string is its own key, so eachCount() on ["a","b","a"] gives a=2, b=1.
         */
        override fun keyOf(element: String): String = element
}
