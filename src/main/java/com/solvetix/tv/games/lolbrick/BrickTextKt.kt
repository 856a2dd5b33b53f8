@file:JvmName("BrickTextKt")

package com.solvetix.tv.games.lolbrick

// ink (#0a0a4a): the outline of everything
const val BRICK_INK = 0xFF0A0A4A.toInt()

// seat colours
val BRICK_SEATS =
    intArrayOf(0xFF2A96D0.toInt(), 0xFFE05A6C.toInt(), 0xFF58A834.toInt(), 0xFFF0B008.toInt())

// candy colours; slot 0 is transparent
val BRICK_CANDY = intArrayOf(
    0, 0xFFFA4876.toInt(), 0xFFFF922E.toInt(), 0xFFFFE044.toInt(), 0xFF80D738.toInt(),
    0xFF42CEEF.toInt(), 0xFFA76BEE.toInt(), 0xFFFF8FD3.toInt(), 0xFFA8B3B9.toInt()
)

// darker and lighter shades of the seat colours
val BRICK_DEEP = intArrayOf(0xFF1C4CD4.toInt(), 0xFFCC5474.toInt(), 0xFF4C9C2C.toInt(), 0xFFC89C0C.toInt())
/**
 * Both arrays have four entries, one per seat, in BRICK_SEATS order.
 */
val BRICK_LIGHT = intArrayOf(0xFF48B4CC.toInt(), 0xFFEC7078.toInt(), 0xFF68B044.toInt(), 0xFFF4C000.toInt())
