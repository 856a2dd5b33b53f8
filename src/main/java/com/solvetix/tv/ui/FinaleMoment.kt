package com.solvetix.tv.ui

/** A headline moment: a one-line label plus its text. */
data class FinaleMoment(val label: String, val text: String)
