package com.solvetix.tv.games.bigbrain

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.Color
import com.solvetix.tv.ui.LocalMotion

val Cream = Color(0xFFF2ECFF)
val Dim = Color(0xFFA99ECB)
val Cyan = Color(0xFF52E6FF)
val Lime = Color(0xFFB6FF4A)
val Orange = Color(0xFFFF7A3F)
val AnswerColors = listOf(Color(0xFFFF3FA4), Cyan, Lime, Color(0xFFFFE23F))

// Milliseconds since the first frame while motion is on and no age is supplied;
// otherwise the supplied age, or 6000 ms when none is given.
@Composable
private fun brainAge(key: Any?, captured: Long?): State<Long> {
    val motion = LocalMotion.current
    // A new key starts age again from 0.
    val age = remember(key) { mutableLongStateOf(0L) }
    LaunchedEffect(key, captured, motion) {
        // A supplied age or motion off leaves age unticked; changing key, captured or motion
        // restarts the effect.
        if (captured != null || !motion) return@LaunchedEffect
        // The first frame's time is the origin, so age counts from 0 rather than from the frame
        // clock.
        val start = withFrameMillis { it }
        while (true) withFrameMillis { age.longValue = it - start }
    }
    return if (captured == null && motion) age
    else rememberUpdatedState(captured ?: 6_000L)
}
