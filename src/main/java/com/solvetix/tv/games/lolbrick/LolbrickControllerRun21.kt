/*
 * Private suspending extension that passes an inbox straight to wake.
 */
package com.solvetix.tv.games.lolbrick

private suspend fun LolbrickController.wakeOnInbox(inbox: LolbrickController.Inbox) {
    wake(inbox)
}
