package com.solvetix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Keeps the pairing code's seconds-left current until the pairing lapses, then clears the code. */
internal class PairingCountdown(private val activity: MainActivity, private val pairingCode: MutableState<String?>, private val pairingLeft: MutableIntState) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { while (pairingCode.value != null) { val ms = activity.server?.pairing?.millisLeft() ?: 0L
                // A missing server or pairing counts as 0 ms left, which clears the code and ends
                // the loop.
                if (ms <= 0L) { pairingCode.value = null; break }
                // Round up so the display never shows 0 while time remains.
                pairingLeft.intValue = ((ms + 999) / 1000).toInt()
                // A 400 ms poll keeps the shown seconds within about half a second.
                delay(400)
            }
    } }
