package com.solvetix.tv.game

/**
 * Result callback that ignores every result and never fails.
 */
private val NoOpResult: suspend (GameResult) -> Unit = {}
