package com.solvetix.tv.game

/**
 * Names of the actions the admin panel can ask for.
 */
object AdminAction {
    /**
     * Each value should stay distinct, or two actions would arrive as the same name.
     */
    const val KICK = "kick"
    const val REVOKE_ADMIN = "revoke_admin"
    const val CLEAR_SCORES = "clear_scores"
    const val FORGET_EVERYONE = "forget_everyone"
    const val RESET_HALL = "reset_hall"
    const val CLEAR_PROMPTS = "clear_prompts"
    const val RESET_RECORDS = "reset_records"
    const val CHECK_UPDATE = "check_update"
    const val INSTALL_UPDATE = "install_update"
}
