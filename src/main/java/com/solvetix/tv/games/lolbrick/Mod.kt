/*
 * Nine named match modifiers, and the enum holds no data or behavior.
 */
package com.solvetix.tv.games.lolbrick

/** Match modifiers. */
enum class Mod {
    GREASED,
    LIGHTS_OUT,
    WRONG_WAY,
    BUTTER,
    SPIN,
    SHRINK,
    CHILL,
    HEARTS,
    BASS,
}
