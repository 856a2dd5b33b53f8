/*
 * Private suspending step with an empty body that returns at once.
 */
package com.solvetix.tv.games.lolbrick

private suspend fun runIdleStep() {
}
