/*
 * Value-compared bundle of an optional Motd and News, an off string set, a hold flag and an
 * optional took string.
 */
package com.solvetix.tv.update

data class HelloAnswer(val motd: Motd?, val news: News?, val off: Set<String>,
    val hold: Boolean, val took: String? = null)
