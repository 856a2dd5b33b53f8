package com.solvetix.tv

import com.solvetix.tv.audio.Sfx

/** Switches the lobby music on or off; entering the lobby also clears the current track. */
internal fun setLobbyMusic(inLobby: Boolean) {
    Sfx.setLobbyMusic(inLobby)
    // Only entering the lobby clears the track; leaving keeps the current one.
    if (inLobby) Sfx.setTrack(Sfx.Track.NONE, null)
}
