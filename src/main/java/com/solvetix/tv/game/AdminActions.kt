package com.solvetix.tv.game

/**
 * What the panel can ask for. The model goes down; intents come back up. Any
 * action not supplied does nothing.
 */
class AdminActions(
    val kick: (String) -> Unit = {},
    val resetHall: () -> Unit = {},
    val clearScores: (String) -> Unit = {},
    val forgetEveryone: () -> Unit = {},
    val revokeAdmin: (String) -> Unit = {},
    val clearPrompts: () -> Unit = {},
    val resetRecords: () -> Unit = {},
    val startPairing: () -> Unit = {},
    val stopPairing: () -> Unit = {},
    val checkUpdate: () -> Unit = {},
    val installUpdate: () -> Unit = {},
    val setAutoUpdate: (Boolean) -> Unit = {},
    val setCalmEffects: (Boolean) -> Unit = {},
    val setPinups: (Boolean) -> Unit = {},
    val close: () -> Unit = {},
)
