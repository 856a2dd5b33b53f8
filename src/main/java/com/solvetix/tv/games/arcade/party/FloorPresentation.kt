/*
 * Draws one floor tile per frame and bundles that painter with the floor game's art, text and sky
 * into a presentation value. The painter casts the prop and geometry to floor types and projects
 * the tile through the stage. Inside a save/restore pair it then applies jitter, tilt and a pop
 * scale before drawing the kind's bitmap or placeholder rectangles. A dropped tile also gets a
 * cloud and wisps afterwards. The paint and rect below are shared and mutated by every call.
 */
package com.solvetix.tv.games.arcade.party

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.sin

private val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
private val tileRect = RectF()

val floorPainter: (Canvas, PartyProp, Stage, PartyGeometry, List<Bitmap?>, Double, Boolean) -> Unit =
    { canvas, prop, stage, geometry, art, t, active ->
        val f = prop as FloorProp
        val g = geometry as FloorGeometry
        // Dropped tiles are only drawn for a short moment while they fall.
        if (!f.dropped || active && f.age < 0.65) {
            // Fall grows with the square of age and is passed as negative height, e.g. age 0.5
            // gives 0.5*0.5*7 = 1.75.
            val fall = if (f.dropped) f.age * f.age * 7 else 0.0
            val p = stage.project(f.x, f.y, -fall)
            // A null here, for dropped tiles or tiles without a shake value, turns off both jitter
            // and tilt below.
            val shakeNow: Double? = if (f.dropped) null else f.shake
            val jit = when {
                shakeNow == null -> 0.0
                !active -> 0.0
                else -> sin(t * 60 + f.id) * (if (f.kind == FloorKind.Red) 9.0 else shakeNow * 5 + 3)
            }
            // Red tiles swing ±3.5 degrees whatever their shake; others swing ±(shake*2.5+1), so
            // shake 2 gives ±6; inactive frames hold a steady 3.
            val tilt = when {
                shakeNow == null -> 0.0
                !active -> 3.0
                else -> sin(t * 47 + f.id) * (if (f.kind == FloorKind.Red) 3.5 else shakeNow * 2.5 + 1)
            }
            // A freshly turned tile pops up in size and settles back.
            val turned = f.turned
            // The pop is 1.14 at turned 0, 1.07 at 0.2 and 1.0 from 0.4 on.
            val spinScale = if (turned != null && active && turned < 0.4) 1.0 + (1 - turned / 0.4) * 0.14 else 1.0
            val cx = p.x.toFloat() + jit.toFloat()
            val cy = p.y.toFloat()
            canvas.save()
            canvas.rotate(tilt.toFloat(), cx, cy)
            canvas.scale(spinScale.toFloat(), spinScale.toFloat(), cx, cy)
            // Art is picked by kind ordinal, so the images list must follow enum order; a missing
            // or null entry falls back to the placeholder.
            val tileArt = art.getOrNull(f.kind.ordinal)
            if (tileArt != null) {
                // Height keeps the bitmap's aspect, and the anchor fractions put that point of the
                // image on cx, cy.
                val w = (g.imageWidth ?: (g.tile * stage.ppm)).toFloat()
                val h = tileArt.height * w / tileArt.width
                val ax = g.anchor.x.toFloat()
                val ay = g.anchor.y.toFloat()
                tileRect.set(cx - w * ax, cy - h * ay, cx + w * (1 - ax), cy + h * (1 - ay))
                canvas.drawBitmap(tileArt, null, tileRect, tilePaint)
            } else {
                // Placeholder: a shadow rect underneath, then a rect coloured per kind.
                val tileW = (g.tile * stage.ppm).toFloat()
                // The placeholder is foreshortened by the sine of the elevation in degrees, e.g.
                // 30 degrees halves the height.
                val tileH = (tileW * sin(stage.elev * PI / 180)).toFloat()
                // The shadow is drawn first, shifted 12 to 38 px down, so it shows below the
                // coloured rect.
                tilePaint.color = -9671257
                canvas.drawRoundRect(
                    RectF(cx - tileW / 2, cy - tileH / 2 + 12, cx + tileW / 2, cy + tileH / 2 + 38),
                    17f,
                    17f,
                    tilePaint
                )
                tilePaint.color = when (f.kind) {
                    FloorKind.Light -> -4681 // light tile
                    FloorKind.Dark -> -16776 // dark tile
                    FloorKind.Red -> -36451 // red tile
                }
                canvas.drawRoundRect(
                    RectF(cx - tileW / 2, cy - tileH / 2, cx + tileW / 2, cy + tileH / 2),
                    17f,
                    17f,
                    tilePaint
                )
            }
            canvas.restore()
        }
        // Drop animation: a cloud and wisps where the tile fell.
        // Drawn upright in screen space, outside the tile's rotate/scale.
        if (active && f.dropped && f.age >= 0.0 && f.age < 0.9) {
            // Progress runs from 0 to 1 over 0.9 of age, e.g. age 0.45 gives 0.5.
            val pa = f.age.toFloat() / 0.9f
            val bx = SoftFx.projectX(stage, f.x)
            val by = SoftFx.projectY(stage, f.y)
            // Half the tile width in pixels sets the size of both effects.
            val w = (g.tile * stage.ppm * 0.5).toFloat()
            SoftFx.cloud(canvas, bx, by + 0.1f * w, w * 0.8f, pa, f.id, 0.6f)
            SoftFx.wisps(canvas, bx, by, w * 1.1f, pa, f.id)
        }
    }

/**
 * The order of the images here is the ordinal order the painter indexes.
 */
val floorPresentation: com.solvetix.tv.games.arcade.party.PartyPresentation =
    com.solvetix.tv.games.arcade.party.PartyPresentation(
        plates = PlateLayout.Top,
        images = listOf("tile0.webp", "tile1.webp", "tile2.webp"),
        painter = floorPainter,
        title = "the floor is lying",
        hint = "stick to move. a to shove.",
        rules = "stand still and the floor quits. red ones quit at once.",
        winnerLine = "nice feet.",
        sky = listOf(
            SkyLayer("clouds0.webp", 4f, 3f, sample = 2),
            SkyLayer("clouds1.webp", 7f, 6f, sample = 2),
            SkyLayer("clouds2.webp", 12f, 10f),
            SkyLayer("balloons.webp", bob = 14f, drift = 6f, wraps = false, onCard = false)
        ),
        card = FloorRules.card
    )
