package com.solvetix.tv.games.acro

/** Per-player callback used while catching a (re)joining phone up; it sends nothing. */
private val catchUp: suspend (String) -> Unit = { }
