package com.solvetix.tv.ui

/** Story blocks shown at the finale; any of them may be absent. */
data class FinaleStory(
    val how: String? = null,
    val awards: List<FinaleAward> = emptyList(),
    val moment: FinaleMoment? = null,
    val night: String? = null,
    val roast: String? = null,
    val drinks: Boolean = false,
)
