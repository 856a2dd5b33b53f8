package com.solvetix.tv.games.lolbrick

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import com.solvetix.tv.ui.LocalMotion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.min

// Seat colours, in seat order.
val SEAT_COLORS = listOf(
    Color(0xFF2A96D0),
    Color(0xFFE05A6C),
    Color(0xFF58A834),
    Color(0xFFF0B008),
)
val INK = Color(0xFF0A0A4A)

// When true, the stage is drawn with static poses instead of animating.
val LocalBrickCalm = staticCompositionLocalOf { false }

val LocalBrickPinups = staticCompositionLocalOf { true }

// Art supplied by the caller. Null = LolbrickTv loads its own from the assets.
val LocalBrickArt = staticCompositionLocalOf<BrickArt?> { null }

/**
 * The brick cabinet's TV surface.
 *
 * The stage is drawn on a 1920x1080 design canvas, scaled by `min(w/1920, h/1080)` and
 * centred. [backdrop] is passed straight through to [BrickStage.draw].
 */
@Composable
fun LolbrickTv(
  screen: StateFlow<BrickScreen>,
  fx: SharedFlow<BrickFx>,
  backdrop: Boolean = true,
) {
  val assetsDir = LocalContext.current.assets
  val art = LocalBrickArt.current
  // Seeded with the current screen so the first draw has a state before collection starts.
  val brick = remember { BrickStage().apply { update(screen.value) } }
  val animate = LocalMotion.current
  val calm = LocalBrickCalm.current
  // Bumped to redraw the Canvas: state changes, fx events, and frame ticks alike.
  val tick = remember { mutableLongStateOf(0L) }
  // The stills pack and the full pack. Both start as the supplied art, if any.
  val artDate = remember { mutableStateOf(art) }
  val icoDate = remember { mutableStateOf(art) }
  // Every BrickArt loaded for this mount, released together once nothing uses it any more.
  val owned = remember { ArrayList<BrickArt>(2) }
  // Flipped false once the composable leaves the tree. Work that finishes afterwards
  // releases what it built instead of handing it over.
  val live = remember { booleanArrayOf(true) }
  // Icon builds in flight. While one runs, the owned art is released by the build, not by
  // the dispose.
  val builds = remember { intArrayOf(0) }
  // Set once the stage holds icons for the full pack.
  var iconsReady by remember { mutableStateOf(false) }

  DisposableEffect(brick) {
    onDispose {
      live[0] = false
      brick.release()
      // While an icon build runs it may still read the owned art, so release is left to that
      // build's finally block.
      if (builds[0] == 0) {
        owned.forEach { it.release() }
        owned.clear()
      }
    }
  }

  // With no supplied art, load the stills and then the full pack from the assets.
  // A failed load falls back to empty art.
  LaunchedEffect(assetsDir, art) {
    // Supplied art is never added to owned, so it is never released here.
    if (art != null) return@LaunchedEffect

    // NonCancellable lets a started load run to the end even if the effect is cancelled. The live
    // check that follows then either releases the result or hands it over, so nothing loaded is
    // lost.
    withContext(NonCancellable) {
      val stills = runCatching { BrickArt.load(assetsDir, stillsOnly = true) }.getOrElse { BrickArt.empty() }

      if (!live[0]) {
        stills.release()
        return@withContext
      }

      owned.add(stills)
      artDate.value = stills
      val pack = runCatching { BrickArt.load(assetsDir) }.getOrElse { BrickArt.empty() }

      if (!live[0]) {
        pack.release()
        return@withContext
      }

      owned.add(pack)
      icoDate.value = pack
      tick.longValue++
    }
  }

  LaunchedEffect(screen) { screen.collect { s -> brick.update(s); tick.longValue++ } }
  LaunchedEffect(fx) { fx.collect { event -> brick.event(event); tick.longValue++ } }

  // Show the full pack (or the stills while it is missing). Icons for the full pack are
  // built off the main thread unless the stage already has them.
  val sprites = artDate.value
  val field = icoDate.value
  LaunchedEffect(sprites, field) {
    // This is taken before the build, so the art below runs only after any new icons are published.
    val showing = icoDate.value ?: artDate.value
    if (icoDate.value != null && !brick.hasIconsFor(icoDate.value!!)) {
      builds[0]++
      withContext(NonCancellable) {
        try {
          val pack = icoDate.value!!
          val icons = withContext(Dispatchers.Default) {
            val icons = BrickIcons()

            icons.prepare(pack)
            icons
          }
          // If the composable left the tree during the build, the new icons are released instead
          // of published.
          if (live[0]) {
            brick.publishIcons(icons)
            brick.iconSource = pack
            iconsReady = true
          } else icons.release()
        } finally {
          // This runs even if prepare throws, so the count always drops back and the owned art is
          // still released after teardown.
          builds[0]--
          // The last build after teardown releases the owned art.
          if (builds[0] == 0 && !live[0]) {
            owned.forEach { it.release() }
            owned.clear()
          }
        }
      }
    }
    if (live[0]) {
      // This covers the case where the stage already had icons for this pack and no build ran.
      if (icoDate.value != null && brick.hasIconsFor(icoDate.value!!)) iconsReady = true
      brick.art = showing
      tick.longValue++
    }
  }

  // Advance the stage every frame; restarts when the motion setting changes.
  LaunchedEffect(animate) {
    // This loops until the effect is cancelled, on leaving the tree or when animate changes.
    while (true) withFrameNanos { nanos ->
      brick.frame(nanos); tick.longValue++
    }
  }

  Canvas(modifier = Modifier.fillMaxSize()) {
    val memo = tick.longValue   // read -> every bump redraws
    val k = drawContext.canvas.nativeCanvas
    k.save()
    // On 1920x1200, the scale is min(1, 1.11) = 1, giving a y offset of (1200 - 1080) / 2 = 60.
    val scale = min(size.width / 1920f, size.height / 1080f)
    k.translate((size.width - 1920f * scale) * 0.5f, (size.height - 1080f * scale) * 0.5f)
    k.scale(scale, scale)
    // Held back while the stills are missing, or during play until the full pack's icons
    // are ready.
    brick.draw(
      k, calm || !animate,
      artDate.value == null || brick.screen is BrickScreen.Play && (icoDate.value == null || !iconsReady),
      backdrop,
    )
    k.restore()
  }
}
