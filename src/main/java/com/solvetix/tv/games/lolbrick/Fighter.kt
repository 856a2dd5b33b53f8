package com.solvetix.tv.games.lolbrick

// the four fighters: lookup key, display name and the name of their move
enum class Fighter(val key: String, val display: String, val move: String) {
    /**
     * Declaration order fixes the ordinals; reordering changes any index based on them.
     */
    SARGE("soldier", "sarge", "air strike"),
    KNUCKLES("goon", "knuckles", "ground pound"),
    ROXY("glam", "roxy", "heartbreaker"),
    DEX("dj", "dex", "bass drop")
}
