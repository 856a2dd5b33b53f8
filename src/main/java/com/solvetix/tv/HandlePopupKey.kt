package com.solvetix.tv

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import com.solvetix.tv.ui.PopupKeys
import com.solvetix.tv.update.Popup

/** While an update popup is shown, passes the key to [popupKeys]; completing the sequence
 *  answers the hello. Returns whether the key was consumed. */
internal fun handlePopupKey(
    e: KeyEvent,
    popupKeys: PopupKeys,
    word: State<Popup?>,
    activity: MainActivity,
): Boolean =
    word.value != null && popupKeys.take(e) { activity.hello.answered(true) }
