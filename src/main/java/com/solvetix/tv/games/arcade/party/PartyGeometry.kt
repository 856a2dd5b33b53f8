package com.solvetix.tv.games.arcade.party

/** A party game's geometry; each game defines its own. */
interface PartyGeometry
