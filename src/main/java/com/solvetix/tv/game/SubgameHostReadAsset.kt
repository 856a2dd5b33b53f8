package com.solvetix.tv.game

/**
 * Asset lookup that finds nothing: every name resolves to null.
 */
internal fun SubgameHost.readAsset(name: String): Nothing? = null
