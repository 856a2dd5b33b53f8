/*
 * Holds one lobby's state as an immutable LobbyState inside a MutableStateFlow, which observers
 * read through state. Every mutator replaces the whole value through update, so each change is
 * atomic. The lambda may run again if another thread changes the state first, so each captured
 * result variable is set on every path. Players join and leave with the host kept valid. A game
 * starts only when several gates are open, and an install window is guarded by its expiry time
 * used as a token. Finished results feed series totals until endNight freezes standings.
 */
package com.solvetix.tv.state

import com.solvetix.tv.game.GameResult
import com.solvetix.tv.game.SubgameRegistry
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Clock in monotonic milliseconds from nanoTime, not wall time; installUntil values use this
 * clock, and tests can inject their own.
 */
class GameState(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    data class NightStanding(
        val player: Player,
        val score: Int,
        val titles: List<String>,
        val rank: Int,
    )

    data class LobbyState(
        val roomCode: String,
        val serverUrl: String? = null,
        val players: List<Player> = emptyList(),
        val activeGameId: String? = null,
        val seriesScores: Map<String, Int> = emptyMap(),
        val recentResult: GameResult? = null,
        val nightResults: List<GameResult> = emptyList(),
        val endOfNight: Boolean = false,
        val afterDark: Boolean = false,
        val drinking: Boolean = false,
        val hostId: String? = null,
        val customPrompts: Map<String, List<String>> = emptyMap(),
        val seriesTitles: Map<String, List<String>> = emptyMap(),
        val finalStandings: List<NightStanding> = emptyList(),
        val installUntil: Long? = null,
        val gamesOff: Set<String> = emptySet(),
    ) {
        /**
         * Becomes true once any game ends through endGameWithResult; resetLobby clears it by
         * dropping recentResult.
         */
        val canEndNight: Boolean get() = recentResult != null
    }

    companion object {
        const val INSTALL_HOLD_MS = 60_000L

        private val rng = SecureRandom()

        private fun generateRoomCode(): String {
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // unambiguous
            // 32 symbols over 4 positions give 32^4 = 1,048,576 possible codes.
            return buildString(4) { repeat(4) { append(chars[rng.nextInt(chars.length)]) } }
        }
    }

    private val _state = MutableStateFlow(LobbyState(roomCode = generateRoomCode()))
    val state: StateFlow<LobbyState> = _state.asStateFlow()

    // Test-only: lets unit tests start games that are held in SubgameRegistry.
    internal var allowHeldGamesForTests = false

    fun setServerUrl(url: String?) = _state.update { it.copy(serverUrl = url) }

    fun addPlayer(rawName: String, id: String = UUID.randomUUID().toString()): Player? {
        val name = sanitizeName(rawName) ?: return null
        var result: Player? = null
        // Returns the existing player for a known id, so rejoining with the same id adds no
        // duplicate.
        _state.update { s ->
            val existing = s.players.find { it.id == id }
            if (existing != null) { result = existing; return@update s }
            // Caps the lobby at 10 players; a full lobby returns null.
            if (s.players.size >= 10) { result = null; return@update s }
            val unique = uniqueName(name, s.players.map { it.name })
            val colorIndex = nextColorIndex(s.players)
            val player = Player(id = id, name = unique, colorIndex = colorIndex)
            result = player
            // The current host is kept only if they are still in the list; otherwise, as with the
            // very first join, the new player becomes host.
            s.copy(
                players = s.players + player,
                hostId = s.hostId?.takeIf { host -> s.players.any { it.id == host } } ?: player.id,
            )
        }
        return result
    }

    fun removePlayer(playerId: String) = _state.update { s ->
        val newPlayers = s.players.filter { it.id != playerId }
        // If the host leaves, the first remaining player takes over, or hostId becomes null once
        // the lobby is empty.
        val newHost = if (s.hostId == playerId) newPlayers.firstOrNull()?.id else s.hostId
        s.copy(players = newPlayers, hostId = newHost)
    }

    /**
     * Set a player's avatar URL and optional faceId.
     * faceId is kept only when it is in 0..23, otherwise it is cleared.
     */
    fun setAvatarUrl(playerId: String, url: String?, faceId: Int? = null) = _state.update { s ->
        if (s.players.none { it.id == playerId }) return@update s
        // An unknown playerId was already returned unchanged above, and a null url clears the
        // avatar.
        s.copy(players = s.players.map {
            if (it.id == playerId) {
                val validFaceId = if (faceId != null && faceId in 0..23) faceId else null
                it.copy(avatarUrl = url, faceId = validFaceId)
            } else it
        })
    }

    fun startGame(gameId: String): Boolean {
        var started = false
        // Every gate must pass: the game is not held (unless the test flag is set), the night has
        // not ended, nothing is active, the game is not benched, and any install window has
        // expired.
        _state.update { s ->
            if ((allowHeldGamesForTests || gameId !in SubgameRegistry.held)
                && !s.endOfNight && s.activeGameId == null && gameId !in s.gamesOff &&
                (s.installUntil ?: Long.MIN_VALUE) <= nowMs()
            ) {
                started = true; s.copy(activeGameId = gameId)
            } else {
                started = false; s
            }
        }
        return started
    }

    /** beginInstall: stamps a 60s window only while nothing is playing
     * and no other install is alive. Returns the window token
     * (installUntil) or null when refused. */
    fun beginInstall(): Long? {
        var until: Long? = null
        // until is reset at the start because update may rerun this lambda after a refused first
        // attempt.
        _state.update { s ->
            until = null
            val now = nowMs()
            // With no window, MIN_VALUE lets the install proceed. For example, a call at now=1000
            // stamps 61000, a call at 30000 is refused, and a call at 61000 is allowed because the
            // window is no longer greater than now.
            if (s.activeGameId != null ||
                (s.installUntil ?: Long.MIN_VALUE) > now
            ) return@update s
            val t = now + INSTALL_HOLD_MS; until = t
            s.copy(installUntil = t)
        }
        return until
    }

    /** True while the exact window begun by beginInstall is still current
     * and nothing has started meanwhile. */
    fun installIsCurrent(until: Long): Boolean {
        // Reads one snapshot without update, so this is only a check; the state can change right
        // after it returns.
        val s = _state.value
        return s.installUntil == until &&
            until > nowMs() && s.activeGameId == null
    }

    /** Clears the hold only for the stamped window — a stale token
     * cannot clear a later install's hold. */
    fun finishInstall(until: Long) {
        // Clears the hold only when the token matches the stamped installUntil, so a stale token
        // cannot clear a later window.
        _state.update { s ->
            if (s.installUntil == until) s.copy(installUntil = null)
            else s
        }
    }

    fun endGame() = _state.update { it.copy(activeGameId = null) }

    fun endGameWithResult(result: GameResult) = _state.update { s ->
        val newSeriesScores = s.seriesScores.toMutableMap()
        // Zero scores are skipped, so a player who only ever scores 0 gets no entry. For example,
        // totals {a:3} plus a leaderboard score of 2 for a give {a:5}.
        result.leaderboard.forEach { rank ->
            if (rank.score != 0) {
                newSeriesScores[rank.playerId] = (newSeriesScores[rank.playerId] ?: 0) + rank.score
            }
        }
        val newSeriesTitles = s.seriesTitles.toMutableMap()
        result.titles.forEach { (playerId, titles) ->
            if (titles.isNotEmpty()) {
                // Titles are appended across games, so one title won twice appears twice.
                newSeriesTitles[playerId] = (newSeriesTitles[playerId] ?: emptyList()) + titles
            }
        }
        s.copy(
            activeGameId = null,
            seriesScores = newSeriesScores,
            recentResult = result,
            nightResults = s.nightResults + result,
            seriesTitles = newSeriesTitles,
        )
    }

    fun endNight() = _state.update { s ->
        if (s.activeGameId != null || s.endOfNight) return@update s
        s.copy(endOfNight = true, finalStandings = nightStandings(s))
    }

    fun resetLobby() {
        // The code is generated outside update so that a retried lambda keeps the same code.
        val roomCode = generateRoomCode()
        _state.update { old ->
            LobbyState(
                roomCode = roomCode,
                serverUrl = old.serverUrl,
                afterDark = old.afterDark,
                drinking = old.drinking,
                installUntil = old.installUntil,
                gamesOff = old.gamesOff,
            )
        }
    }

    fun clearCustomPrompts() = _state.update { it.copy(customPrompts = emptyMap()) }

    fun setAfterDark(on: Boolean) = _state.update { it.copy(afterDark = on) }

    fun setDrinking(on: Boolean) = _state.update { it.copy(drinking = on) }

    /** Replaces the benched-game set wholesale. */
    fun setGamesOff(ids: Set<String>) = _state.update {
        // Returns the same instance when the set is unchanged, so no new state is built.
        if (it.gamesOff == ids) it else it.copy(gamesOff = ids)
    }

    /**
     * Adds a custom prompt of the given kind. Cleaned + deduped
     * (case-insensitive), capped per kind; returns the added text or
     * null (rejected, duplicate or full).
     */
    fun addCustomPrompt(kind: String, raw: String): String? {
        val prompt = normalizeCustomPrompt(kind, raw) ?: return null
        var added = false
        _state.update { s ->
            val existing = s.customPrompts[kind].orEmpty()
            // A prompt is rejected when its kind is full or already holds the same text ignoring
            // case.
            if (existing.size >= CUSTOM_PROMPTS_MAX || existing.any { it.equals(prompt, ignoreCase = true) }) {
                added = false
                return@update s
            }
            added = true
            s.copy(customPrompts = s.customPrompts + (kind to (existing + prompt)))
        }
        return if (added) prompt else null
    }

    private fun sanitizeName(raw: String): String? {
        // Trims first, then cuts to 16 characters, so padding does not use up the limit.
        val trimmed = raw.trim().take(16)
        return if (trimmed.isBlank()) null else trimmed
    }

    private fun nextColorIndex(existing: List<Player>): Int {
        val used = existing.map { it.colorIndex }.toSet()
        // Picks the lowest colour in 0..5 that no one has. Once all six are taken, it falls back
        // to size modulo 6, so the seventh player (size 6) gets 0.
        return (0..5).firstOrNull { it !in used } ?: (existing.size % 6)
    }
}
