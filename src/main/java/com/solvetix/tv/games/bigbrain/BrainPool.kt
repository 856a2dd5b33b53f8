/*
 * Bundles one BrainPack together with a list of BrainQuestion values.
 */
package com.solvetix.tv.games.bigbrain

data class BrainPool(val pack: BrainPack, val questions: List<BrainQuestion>)
