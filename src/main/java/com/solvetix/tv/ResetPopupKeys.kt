package com.solvetix.tv

import com.solvetix.tv.ui.PopupKeys

/** Resets the popup's key sequence. */
internal fun resetPopupKeys(popupKeys: PopupKeys) = popupKeys.reset()
