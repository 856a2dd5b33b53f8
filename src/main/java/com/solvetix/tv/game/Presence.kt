package com.solvetix.tv.game

/** Presence of a player in the active match. */
enum class Presence { HERE, HELD, GONE }
