package com.solvetix.tv

/** Tells the hello desk that its popup is on screen. */
internal fun MainActivity.helloOnScreen() {
    // Only marks the popup as shown; the answer is given through answered.
    hello.onScreen()
}
