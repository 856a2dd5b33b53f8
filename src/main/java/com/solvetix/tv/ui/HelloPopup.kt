package com.solvetix.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.solvetix.tv.update.Popup
import com.solvetix.tv.update.linkHost
import kotlinx.coroutines.delay

/**
 * How long a popup can stand unanswered before it is treated as seen.
 */
const val POPUP_UNANSWERED_MS: Long = 45_000L

// Hosts up to this length sit under the 150dp QR.
private const val HOST_UNDER_CODE = 17
// Longer hosts up to this length get their own full-width line; beyond it the
// host is not shown.
private const val HOST_ON_A_LINE = 56

/**
 * Shows a remote popup: a message of the day or a what's-new note, with an OK
 * button that takes focus. If nobody answers within [POPUP_UNANSWERED_MS],
 * [onUnanswered] is called.
 */
@Composable
internal fun HelloPopup(popup: Popup, onOk: () -> Unit, onUnanswered: () -> Unit = {}) {
    // The OK is the only focusable target, so give it focus.
    val focus = remember { FocusRequester() }
    // Keyed on popup.id, so a popup with a new id gets focus again and a fresh 45-second timer,
    // while recomposing the same popup leaves the running timer alone.
    LaunchedEffect(popup.id) {
        // A focus request can fail before the node is attached; that is ignored.
        runCatching { focus.requestFocus() }
        // If nobody answers in time, treat the popup as seen. Leaving the
        // composition cancels the pending delay.
        delay(POPUP_UNANSWERED_MS)
        onUnanswered()
    }

    // The scrim is about 90% opaque, which keeps the screen behind it from drawing the eye.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xE607040F)),
        contentAlignment = Alignment.Center,
    ) {
        // The card is 680dp wide; after 48dp of padding on each side, 584dp is left for content.
        Column(
            Modifier
                .width(680.dp)
                .background(Color(0xFF1A1030), RoundedCornerShape(28.dp))
                .panel(28.dp)
                .padding(horizontal = 48.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (popup) {
                is Popup.Message -> MessageBody(popup)
                is Popup.WhatsNew -> NewsBody(popup)
            }
            // With the column's 10dp spacing on both sides, this puts 10 + 6 + 10 = 26dp between
            // the body and the OK button.
            Spacer(Modifier.height(6.dp))
            KeyButton(
                onClick = onOk,
                modifier = Modifier.focusRequester(focus).size(150.dp, 54.dp),
                face = SolvetixColors.pink,
                corner = 18.dp,
            ) { Text("OK", fontSize = 18.sp) }
        }
    }
}

/**
 * A small muted label shown above the title.
 */
@Composable
private fun Kicker(text: String) {
    Text(
        text,
        color = SolvetixColors.onBgDim,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}

// The title must fit the card: FitText keeps it to one line.
@Composable
private fun Title(text: String) {
    FitText(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = SolvetixColors.onBg,
        fontSize = 38.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = (-0.8).sp,
        textAlign = TextAlign.Center,
        lineHeight = 42.sp,
        maxLines = 1,
    )
}

@Composable
private fun MessageBody(message: Popup.Message) {
    val motd = message.motd
    Kicker("message of the day")
    Title(motd.title)
    // Without a link the body is centered across the card in up to 5 lines. With a link it is
    // start-aligned beside the QR and gets up to 7 lines.
    when (val link = motd.link) {
        null -> {
            if (motd.body.isNotEmpty()) {
                Words(
                    motd.body, Modifier.fillMaxWidth(), TextAlign.Center, maxLines = 5,
                )
            }
        }
        else -> {
            // Host length decides the layout: up to 17 characters it sits under the QR, 18 to 56
            // it gets its own line, and longer hosts are not shown.
            val host = linkHost(link)
            // Short hosts sit under the QR; longer ones get their own line
            // below the row.
            val compact = host.length <= HOST_UNDER_CODE
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The body takes the room beside the QR.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // With an empty body the weighted Box still takes the room, so the QR stays at
                    // the row's end.
                    if (motd.body.isNotEmpty()) {
                        Words(
                            motd.body, Modifier.fillMaxWidth(),
                            TextAlign.Start, maxLines = 7,
                        )
                    }
                }
                // A 360px bitmap is drawn into a 150dp box and scaled to fit.
                val qr = rememberQrBitmap(link, sizePx = 360)
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        qr, null,
                        modifier = Modifier
                            .size(150.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                    // The 150dp width matches the QR, so the host lines up
                    // under it.
                    if (compact) {
                        Host(host, Modifier.width(150.dp))
                    }
                }
            }
            // Longer than compact but within HOST_ON_A_LINE: the host reads as
            // one muted line beneath the QR row.
            if (!compact && host.length <= HOST_ON_A_LINE) {
                Host(host, Modifier.fillMaxWidth())
            }
        }
    }
}

/** The link's host, muted, centered on one line. */
@Composable
private fun Host(text: String, modifier: Modifier) {
    FitText(
        text, modifier = modifier,
        color = SolvetixColors.onBgDim, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center, maxLines = 1,
    )
}

/** Plain body text, centered or start-aligned, in the room it's given. */
@Composable
private fun Words(
    text: String,
    modifier: Modifier,
    textAlign: TextAlign,
    maxLines: Int,
) {
    FitText(
        text, modifier = modifier,
        color = SolvetixColors.onBg, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
        textAlign = textAlign, lineHeight = 26.sp, maxLines = maxLines,
    )
}

@Composable
private fun NewsBody(wn: Popup.WhatsNew) {
    val news = wn.news
    Kicker("what's new")
    Title(news.title)
    // News reads left-aligned, as a bulleted list.
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each news line gets its own bullet row of up to 2 lines. With no lines, only the kicker
        // and title show.
        news.lines.forEach { line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 9dp top padding puts the 8dp bullet's middle at 13dp, close to the middle of
                // the first 25sp line at the default font scale.
                Box(
                    Modifier.padding(top = 9.dp).size(8.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(SolvetixColors.pink),
                )
                FitText(
                    line, modifier = Modifier.weight(1f),
                    color = SolvetixColors.onBg, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 25.sp,
                    maxLines = 2,
                )
            }
        }
    }
}
