/*
 * Declares exactly two layouts, Top and Bottom, with no data or behavior.
 */
package com.solvetix.tv.games.arcade.party

enum class PlateLayout {
    Top,
    Bottom
}
