package com.solvetix.tv.update

import kotlinx.serialization.Serializable

/** A message identified by [id], with a [title], an optional [body] and an optional [link]. */
@Serializable
data class Motd(val id: String, val title: String, val body: String = "", val link: String? = null)
