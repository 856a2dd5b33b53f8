/*
 * Wraps winnerKitTimer as a no-argument function that forwards its four captured values.
 */
package com.solvetix.tv.ui

class WinnerKitLambda0(val index: Int, val block: () -> kotlin.Any?, val start: Long, val end: Long) : Function0<kotlin.Any?> {
   override fun invoke(): kotlin.Any? = winnerKitTimer(index, block, start, end)
}
