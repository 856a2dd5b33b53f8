package com.solvetix.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Shared OK-key handling for modal popups. Requires a KeyDown first, ignores
 * auto-repeats, and fires the action once on KeyUp.
 */
class PopupKeys {
    private var down = false

    /** Clears the pressed state so a stale press never swallows a tap. */
    fun reset() { down = false }

    /** Returns true if the event was consumed. */
    fun take(e: KeyEvent, onOk: () -> Unit): Boolean {
        return when {
            e.key == Key.Back || e.key == Key.Escape -> false // let the default back handling run
            e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter -> {
                // Other event types match neither flag and change nothing, but the key is still
                // consumed.
                press(down = e.type == KeyEventType.KeyDown, up = e.type == KeyEventType.KeyUp,
                    repeat = e.nativeKeyEvent.repeatCount, onOk = onOk)
                true
            }
            else -> true // swallow other keys so they don't pass through
        }
    }

    /** Press state machine, independent of Compose key events. */
    fun press(down: Boolean, up: Boolean, repeat: Int, onOk: () -> Unit) {
        when {
            // Auto-repeat downs have a repeat count above 0 and do not re-arm the press.
            down -> if (repeat == 0) this.down = true // start; ignore auto-repeats
            // A KeyUp with no recorded KeyDown, such as the release of a key pressed before the
            // popup opened, does nothing.
            up -> if (this.down) { this.down = false; onOk() } // fire once on key-up
        }
    }
}
