/*
 * Bundles a question with its title as one immutable value.
 */
package com.solvetix.tv.games.votefaces

/**
 * Equality and hashing compare both fields.
 */
data class Prompt(val question: String, val title: String)
