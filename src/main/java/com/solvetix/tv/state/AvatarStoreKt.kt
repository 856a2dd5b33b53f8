@file:JvmName("AvatarStoreKt")

package com.solvetix.tv.state

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** Largest allowed avatar side and encoded size. */
const val AVATAR_MAX_SIDE = 512
const val AVATAR_MAX_BYTES = 46 * 1024

/** Header-derived (width, height) of a JPEG, or null if unparseable. */
fun jpegSize(bytes: ByteArray): Pair<Int, Int>? {
  if (bytes.size < 4 || bytes[0].toInt() and 0xFF != 0xFF || bytes[1].toInt() and 0xFF != 0xD8) return null
  var i = 2
  while (i + 3 < bytes.size) {
    if (bytes[i].toInt() and 0xFF != 0xFF) return null
    val marker = bytes[i + 1].toInt() and 0xFF
    if (marker == 0xFF) { i++; continue } // fill byte
    if (marker == 0x01 || marker in 0xD0..0xD8) { i += 2; continue }
    if (marker == 0xD9 || marker == 0xDA) return null // EOI/SOS before a frame header
    val len = ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)
    if (len < 2) return null
    if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
      if (len < 7 || i + 8 >= bytes.size) return null
      val h = ((bytes[i + 5].toInt() and 0xFF) shl 8) or (bytes[i + 6].toInt() and 0xFF)
      val w = ((bytes[i + 7].toInt() and 0xFF) shl 8) or (bytes[i + 8].toInt() and 0xFF)
      return w to h
    }
    i += 2 + len
  }
  return null
}

@OptIn(ExperimentalEncodingApi::class)
fun pictureBytes(base64: String): ByteArray? =
  runCatching { Base64.Mime.decode(base64) }.getOrNull()?.takeIf { it.isNotEmpty() }

/** True for a non-empty JPEG within the byte cap whose sides are within [AVATAR_MAX_SIDE]. */
fun isAvatarJpeg(bytes: ByteArray): Boolean {
  if (bytes.isEmpty() || bytes.size > AVATAR_MAX_BYTES) return false // size first, before parsing
  val (w, h) = jpegSize(bytes) ?: return false
  return w in 1..AVATAR_MAX_SIDE && h in 1..AVATAR_MAX_SIDE
}
