package com.solvetix.tv.games.arcade.party

// Controls a bot drives, keyed per player id.
interface BotHands {
    val now: Long
    /**
     * Every call names the player id, so one instance can drive several bots.
     */
    fun act(id: String, x: Double, y: Double)
    fun key(id: String)
}
