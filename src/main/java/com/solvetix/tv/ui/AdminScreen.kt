/*
 * Draws the TV admin screen from an AdminModel and turns key presses into AdminActions calls;
 * apart from focus bookkeeping and each confirm key's arm flag, it keeps no state of its own.
 * AdminView lays out a header, three columns (room and tonight, hall of fame, phones and app) and
 * a row of look switches. Two FocusRequesters steer the remote: focus starts on the back key, or
 * on the install key when asked and possible. Focus returns to the back key whenever a focused key
 * is about to disappear. Destructive actions go through AdminConfirmKey, which needs a second
 * press within four seconds, and armedPreview can start some of those keys already armed.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvetix.tv.game.AdminActions
import com.solvetix.tv.game.AdminModel

import kotlinx.coroutines.delay

/**
 * Public entry point that always passes a null armedPreview, so no confirm key starts armed.
 */
@Composable
fun AdminScreen(
    model: AdminModel,
    actions: AdminActions,
    startOnInstall: Boolean = false,
) = AdminView(model, actions, startOnInstall = startOnInstall)

/**
 * armedPreview is matched against "kick", "reset" and "install" to start the matching confirm keys
 * armed; any other value, or null, leaves them all unarmed.
 */
@Composable
fun AdminView(
    model: AdminModel,
    actions: AdminActions,
    armedPreview: String? = null,
    startOnInstall: Boolean = false,
) {
    // focus starts on the back key unless asked to start on install
    val backFr = remember { FocusRequester() }
    val installFr = remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the screen enters composition, not on later model
    // changes.
    LaunchedEffect(Unit) {
        // The install key only gets installFr attached while canInstall is true, and requestFocus
        // throws on a requester with no attached node, hence the runCatching.
        if (startOnInstall && model.update.canInstall) {
            // fall back to the back key if install can't take focus
            runCatching { installFr.requestFocus() }.onFailure { backFr.requestFocus() }
        } else {
            backFr.requestFocus()
        }
    }
    // These hold the values from the previous run of the effect below, so it can tell a key
    // vanishing apart from a key that was never there.
    var hadPairing by remember { mutableStateOf(model.pairingCode != null) }
    var hadUpdate by remember { mutableStateOf(model.update.canInstall) }
    // when the pairing or install key goes away, park focus on the back key
    LaunchedEffect(model.pairingCode, model.update.canInstall) {
        // && binds tighter than ||, so this reads as (pairing code just went away) or (install
        // just went away). For example, a code going from set to null while canInstall stays true
        // moves focus back, because the cancel key it may have held has left the tree.
        if (hadPairing && model.pairingCode == null || hadUpdate && !model.update.canInstall) backFr.requestFocus()
        hadPairing = model.pairingCode != null
        hadUpdate = model.update.canInstall
    }

    // focus the back key first, then run the action
    fun perform(fr: FocusRequester, tap: () -> Unit) {
        // The back key is always on screen, so moving focus there first keeps the remote from
        // losing focus when the tapped key leaves composition, for example a kicked player's row.
        fr.requestFocus(); tap()
    }

    Backdrop {
        Column(
            Modifier.fillMaxSize().padding(horizontal = ScreenPadH, vertical = ScreenPadV),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // header strip
            Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                AdminText("house keeping", Modifier.weight(1f), 48, SolvetixColors.pink)
                AdminText("big buttons. real consequences.", Modifier.width(470.dp), 32)
                AdminKey("back to the lobby", Modifier.width(280.dp).padding(end = 3.dp).focusRequester(backFr), actions.close)
            }
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                // col A: room + tonight
                Column(Modifier.width(500.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                    Column(Modifier.weight(1f).fillMaxWidth().panel(24.dp).padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // The 10 is only printed here; nothing in this screen limits the list to
                        // it.
                        AdminText("room / ${model.players.size} of 10", color = SolvetixColors.cyan)
                        Spacer(Modifier.height(12.dp))
                        if (model.players.isEmpty()) AdminText("no1 to kick. peaceful.")
                        // Keying by player id ties each row's remembered arm state to that player.
                        // Without it, a player leaving could shift an armed kick key onto the next
                        // row.
                        for (p in model.players) key(p.id) {
                            Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    AdminText(p.name, Modifier.weight(1f))
                                    if (p.id == model.hostId) AdminText("remote", Modifier.width(96.dp), 28, SolvetixColors.cyan)
                                }
                                // startArmed is tested on every row, so a "kick" preview arms
                                // every player's kick key at once.
                                AdminConfirmKey(
                                    "kick",
                                    Modifier.width(124.dp).height(48.dp),
                                    startArmed = armedPreview == "kick",
                                ) { perform(backFr) { actions.kick(p.id) } }
                            }
                        }
                    }
                    Column(Modifier.fillMaxWidth().height(188.dp).panel(24.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        AdminText("tonight / ${model.prompts} prompts", color = SolvetixColors.orange)
                        AdminConfirmKey("clear homemade prompts", Modifier.fillMaxWidth()) { perform(backFr) { actions.clearPrompts() } }
                        AdminConfirmKey("reset house records", Modifier.fillMaxWidth()) { perform(backFr) { actions.resetRecords() } }
                    }
                }
                // col B: hall of fame
                Column(Modifier.width(700.dp).fillMaxHeight().panel(24.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    AdminText("hall of fame / ${model.people.size}", color = SolvetixColors.yellow)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        AdminConfirmKey("reset hall of fame", Modifier.weight(1f), startArmed = armedPreview == "reset") { perform(backFr) { actions.resetHall() } }
                        AdminConfirmKey("forget everyone", Modifier.weight(1f)) { perform(backFr) { actions.forgetEveryone() } }
                    }
                    AdminText("reset zeroes scores. forget wipes phones.")
                    // its own scroller, filling the rest of the panel
                    val freLs = rememberLazyListState()
                    // weight(1f) hands the list whatever height the heading, keys and notes leave
                    // in the panel.
                    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                        HallOfFameList(freLs, model, actions, backFr)
                    }
                    // layoutInfo is snapshot state from the last layout pass, so this text
                    // recomposes as the list scrolls. The count includes partly visible rows, and
                    // on the very first composition it is 0.
                    val vis = freLs.layoutInfo.visibleItemsInfo.size
                    // Worked example: 12 people with 7 rows laid out gives "5 more on the list".
                    // The clamp keeps the number from going negative.
                    val more = (model.people.size - vis).coerceAtLeast(0)
                    if (more > 0) AdminText("$more more on the list")
                    AdminText("↑ ↓ scroll / press twice to confirm")
                }
                // col C: phones + app
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                    // phones card: live pairing code, otherwise the pair key
                    Column(Modifier.fillMaxWidth().height(260.dp).panel(24.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        AdminText("admin phones", size = 24, color = SolvetixColors.lime)
                        val pc = model.pairingCode
                        if (pc != null) {
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                AdminText(pc, Modifier.weight(1f), 48, SolvetixColors.lime)
                                AdminText("${model.pairingSecondsLeft}s left", Modifier.width(148.dp), 24)
                            }
                            AdminText("phone: lobby > admin > enter code", size = 24)
                            AdminKey("cancel pairing", Modifier.fillMaxWidth()) { perform(backFr) { actions.stopPairing() } }
                        } else {
                            AdminText("trust a phone with the house keys.", size = 24)
                            AdminText("two minutes. keep it in the room.", size = 24)
                            Spacer(Modifier.weight(1f))
                            AdminKey("pair an admin phone", Modifier.fillMaxWidth(), actions.startPairing)
                        }
                    }
                    Column(Modifier.weight(1f).fillMaxWidth().panel(24.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                        AdminText("app / ${model.version}", size = 24, color = SolvetixColors.cyan)
                        // drop the ellipses from the updater's status text
                        val shown = model.update.text.replace("…", "").replace("...", "")
                        AdminText(shown.ifBlank { "all quiet on the update front." }, Modifier.fillMaxWidth(), 24)
                        val busy = model.update.busy
                        AdminKey(if (busy) "checking / downloading" else "check for updates", Modifier.fillMaxWidth()) {
                            // While busy, the key stays focusable and shows the busy label, but a
                            // press does nothing.
                            if (!model.update.busy) actions.checkUpdate()
                        }
                        // install key, also the focus target for startOnInstall
                        if (model.update.canInstall) {
                            // This is the only place installFr is attached, so the startup focus
                            // request can succeed only while this key is shown.
                            AdminConfirmKey("install now", Modifier.fillMaxWidth().focusRequester(installFr),
                                startArmed = armedPreview == "install") { perform(backFr) { actions.installUpdate() } }
                            AdminText(model.update.installNote, size = 24, color = SolvetixColors.orange)
                        }
                        // The key sends the opposite of the model's current value; the label
                        // changes only when the model comes back updated.
                        AdminKey("auto-update: ${if (model.autoUpdate) "on" else "off"}", Modifier.fillMaxWidth()) { actions.setAutoUpdate(!model.autoUpdate) }
                        Spacer(Modifier.weight(1f))
                        AdminText(model.address ?: "no network. connect this tv to wifi.", size = 24)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                            AdminText("party-game.example", Modifier.weight(1f), 24, SolvetixColors.pink)
                            AdminText("code 8665236", Modifier.weight(1f), 24)
                        }
                    }
                }
            }
            // look: switches for what lolbrick paints
            Row(Modifier.fillMaxWidth().height(76.dp), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                AdminLookSwitch("calm effects", "no flashing or shaking in lolbrick", model.calmEffects, Modifier.weight(1f), actions.setCalmEffects)
                AdminLookSwitch("pin-ups", "hot streak pictures in lolbrick", model.pinups, Modifier.weight(1f), actions.setPinups)
            }
        }
    }
}

/** An on/off key with a note beside it. */
@Composable
private fun AdminLookSwitch(
    title: String,
    note: String,
    on: Boolean,
    modifier: Modifier,
    onChange: (Boolean) -> Unit,
) {
    // Stateless: on comes from the caller, and a press reports the flipped value through onChange.
    Row(modifier.fillMaxHeight().panel(24.dp).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        AdminKey("$title: ${if (on) "on" else "off"}", Modifier.width(280.dp)) { onChange(!on) }
        AdminText(note, Modifier.weight(1f), 28, SolvetixColors.onBgDim)
    }
}


@Composable
internal fun AdminText(text: String, modifier: Modifier = Modifier, size: Int = 32, color: Color = SolvetixColors.onBg) {
    // Text is forced onto one line, with line height at 1.12 times the size; the default 32 gives
    // 35.84.sp.
    FitText(text, modifier, color, size.sp, FontWeight.Bold, lineHeight = (size * 1.12f).sp, maxLines = 1)
}

@Composable
private fun AdminKey(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Plain one-press key at a fixed 52.dp height, used for actions that need no confirmation.
    KeyButton(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        corner = 16.dp,
        scale = 1.015f,
    ) { KeyLabel(label, SolvetixColors.onBg) }
}

@Composable
fun AdminConfirmKey(label: String, modifier: Modifier = Modifier, startArmed: Boolean = false, armedLabel: String = "sure? again", onConfirm: () -> Unit) {
    // startArmed is read only on first composition, because remember has no key, so later changes
    // to it do not re-arm an existing key.
    var armed by remember { mutableStateOf(startArmed) }      // armed => next press fires
    // seen stops the first unfocused focus callback, which Compose sends when the modifier
    // attaches, from disarming a key that started armed before it was ever focused.
    var seen by remember { mutableStateOf(false) }
    // Arming starts a four-second timer that disarms the key. Disarming earlier cancels the timer
    // because the key changes, and arming again restarts it. Example: press, wait 5 s, press
    // again, and the key only re-arms.
    LaunchedEffect(armed) { if (armed) { delay(4000); armed = false } }
    // The first press arms the key (orange face, armedLabel), and a second press while armed
    // disarms it and fires onConfirm. Moving focus away after the key has been focused also
    // disarms it.
    KeyButton(
        onClick = { if (armed) { armed = false; onConfirm() } else armed = true },
        modifier = modifier.heightIn(min = 48.dp, max = 52.dp).onFocusChanged { if (it.isFocused) seen = true else if (seen) armed = false },
        face = if (armed) SolvetixColors.orange else KeySlate,
        corner = 16.dp,
        scale = 1.015f,
    ) { KeyLabel(if (armed) armedLabel else label, if (armed) SolvetixColors.bgDeep else SolvetixColors.onBg) }
}
