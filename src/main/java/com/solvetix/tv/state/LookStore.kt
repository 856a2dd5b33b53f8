package com.solvetix.tv.state

/** Display preferences for the look menu. */
interface LookStore { var pinups: Boolean; var calmEffects: Boolean }
