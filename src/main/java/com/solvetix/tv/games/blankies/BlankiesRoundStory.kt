/*
 * holds one round's prompt together with its RevealLine entries as a value.
 */
package com.solvetix.tv.games.blankies

data class BlankiesRoundStory(
    val prompt: String, // the fill-in-the-blank question
    val lines: List<BlankiesController.RevealLine>,
)
