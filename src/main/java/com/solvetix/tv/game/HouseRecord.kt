package com.solvetix.tv.game

/** A stored household record: the holder's name, the score it ranks by, and its display value.
 *  Persisted through [RecordStore]. */
data class HouseRecord(val name: String, val score: Int, val display: String)
