/*
 * Result callback that ignores every game result it is given.
 */
package com.solvetix.tv.game

internal val NoOpResult: suspend (GameResult) -> Unit = {}
