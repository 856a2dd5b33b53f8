package com.solvetix.tv.games.arcade

import com.solvetix.tv.game.SubgameController

class ArcadeController(
) : SubgameController {

    // Current screen state — only one is ever active.
    sealed interface ScreenState {
        data object Loading : ScreenState
        data class Intro(
            val roundNo: Int,
            val totalRounds: Int,
            val title: String,
            val howTo: String,
            val secondsLeft: Int,
            val houseRecord: String? = null,
            val startedAt: Long = 0L,
        ) : ScreenState
        /**
         * startedAt and durationMs default to 0L and finished to false when not given.
         */
        data class Play(
            val roundNo: Int,
            val totalRounds: Int,
            val title: String,
            val secondsLeft: Int,
            val rows: List<LiveRow>,
            val scene: Scene? = null,
            val startedAt: Long = 0L,
            val durationMs: Long = 0L,
            val finished: Boolean = false,
        ) : ScreenState
        /**
         * shown defaults to rows.size only when the object is built. copy(rows = ...) keeps the
         * old shown value, so pass shown as well whenever rows change.
         */
        data class Results(
            val roundNo: Int,
            val totalRounds: Int,
            val title: String,
            val rows: List<ResultRow>,
            val newRecord: String? = null,
            val drinker: String? = null,
            val shown: Int = rows.size,
            val drinkerCount: Int = 1,
        ) : ScreenState
        data class Outro(
            val rows: List<ResultRow>,
            val cards: List<ToyAward>? = null,
            val elapsedMs: Long? = null,
        ) : ScreenState
    }

    private var secondsLeft = 0
}
