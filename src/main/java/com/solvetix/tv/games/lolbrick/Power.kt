package com.solvetix.tv.games.lolbrick

/**
 * The powers a player can pick up. Attacks are used on other players;
 * the rest help the player who uses them.
 */
enum class Power(val key: String, val attack: Boolean) {
    /**
     * Declaration order sets the order of attacks and helps below, so reordering entries reorders
     * both lists.
     */
    DUMP("dump", true),
    GREASED("greased", true),
    LIGHTS_OUT("lights_out", true),
    WRONG_WAY("wrong_way", true),
    BIG_BOY("big_boy", true),
    BUTTER_FINGERS("butter_fingers", true),
    EARTHQUAKE("earthquake", true),
    STICKY_FINGERS("sticky_fingers", true),
    FLIP("flip", true),
    SPIN_CYCLE("spin_cycle", true),
    TRADE_YA("trade_ya", true),
    SHRINK_RAY("shrink_ray", true),
    NO_U("no_u", false),
    FLUSH("flush", false),
    CHILL_PILL("chill_pill", false),
    LONG_ONE("long_one", false),
    SPACKLE("spackle", false),
    SHOWER("shower", false),
    SECOND_WIND("second_wind", false);

    /**
     * Each entry falls into exactly one of the two lists, split by its attack flag.
     */
    companion object {
        /** The attacking powers, in declared order. */
        val attacks: List<Power> = entries.filter { it.attack }

        /** The helping powers, in declared order. */
        val helps: List<Power> = entries.filter { !it.attack }
    }
}
