/*
 * Internal extension that runs a LiveGame with the given environment.
 */
package com.solvetix.tv.games.arcade

internal suspend fun LiveGame.runLiveGame(env: LiveEnv) = run(env)
