package com.solvetix.tv

import com.solvetix.tv.ui.PopupKeys

/** Resets the popup's key sequence. */
private fun resetPopupKeys(popupKeys: PopupKeys) = popupKeys.reset()
