/*
 * Holds avatar bytes per player in a concurrent map; every put, and each remove or clear that
 * actually drops data, bumps a version flow, which LobbyServer adds to avatar URLs so phones fetch
 * again.
 */
package com.solvetix.tv.state

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** In-memory avatar bytes per player; [version] bumps on every change. */
class AvatarStore {
  private val map = ConcurrentHashMap<String, ByteArray>()
  private val _version = MutableStateFlow(0)
  val version: StateFlow<Int> = _version.asStateFlow()
  fun put(playerId: String, bytes: ByteArray) { map[playerId] = bytes; _version.update { it + 1 } }
  fun get(playerId: String): ByteArray? = map[playerId]
  fun remove(playerId: String) { if (map.remove(playerId) != null) _version.update { it + 1 } }
  fun clear() { if (map.isNotEmpty()) { map.clear(); _version.update { it + 1 } } }
}
