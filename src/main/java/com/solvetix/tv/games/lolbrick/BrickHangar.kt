/*
 * Paints a hangar stage behind up to four player seats: a static backdrop and a figure layer are
 * rendered once, and animated lights are drawn over them every frame. The constructor pre-renders
 * glow, weld, lamp and beam sprites. prepare(art, count) must run before drawBase or draw show
 * anything, and it rebuilds only when the art instance, the seat count or the backdrop changes.
 * draw then layers the swinging beam, the swaying hook, the figures and per-seat glows, badges and
 * sparks, reading each seat's grid from the play state. Every step shares one Paint, Path, RectF
 * and Rect, so each step resets the paint settings later steps rely on.
 */
package com.solvetix.tv.games.lolbrick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/** Painted stage set: every service/launch bay, lights, bolts and caution lines are drawn once into a bitmap. */
class BrickHangar {
  /**
   * Shared by every helper; steps that change shader, style, xfermode or alpha put them back
   * before returning so the next step starts from a fill paint.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val path = Path()
  private val rect = RectF()
  private val src = Rect()
  private val additive = PorterDuffXfermode(PorterDuff.Mode.ADD)
  /**
   * Indices 0–3 follow seat colors; index 4 is used only as the alert accent.
   */
  private val accents = intArrayOf(
    0xFF3FB4F2.toInt(),
    0xFFFF6F82.toInt(),
    0xFF74D14A.toInt(),
    0xFFFFC62E.toInt(),
    0xFFFF392C.toInt(),
  )

  /**
   * For each accent, a radial sprite with a white core that turns to the accent by 4%, to
   * half-alpha accent by 22% and fades out at the edge, crossed by a flare line and a short tick;
   * it is stretched into any rect.
   */
  private val glows = Array(5) { index ->
    Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).also { bitmap ->
      val c = Canvas(bitmap)
      paint.color = Color.WHITE
      paint.shader = RadialGradient(128f, 128f, 128f,
        intArrayOf(Color.WHITE, accents[index], accents[index] and 0x00FFFFFF or 0x88000000.toInt(), accents[index] and 0x00FFFFFF),
        floatArrayOf(0f, .04f, .22f, 1f), Shader.TileMode.CLAMP)
      c.drawRect(0f, 0f, 256f, 256f, paint)
      paint.shader = null
      paint.color = accents[index] and 0x00FFFFFF or 0xAA000000.toInt()
      paint.strokeWidth = 2f
      c.drawLine(2f, 128f, 254f, 128f, paint)
      paint.color = 0x88FFFFFF.toInt()
      paint.strokeWidth = 1f
      c.drawLine(128f, 94f, 128f, 162f, paint)
    }
  }

  /**
   * Fifteen rays from the centre, each turned 2.4 rad from the last so they scatter; colors
   * alternate and widths cycle 1, 2, 3.
   */
  private val weld = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { bitmap ->
    val c = Canvas(bitmap)
    repeat(15) { index ->
      val a = index * 2.4
      paint.color = if (index % 2 == 1) 0xFFFFF4C2.toInt() else 0xFFFF9040.toInt()
      paint.strokeWidth = (index % 3 + 1).toFloat()
      c.drawLine(50f, 50f, 50f + cos(a).toFloat() * 48, 50f + sin(a).toFloat() * 45, paint)
    }
  }

  private val lamp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).also { bitmap ->
    val c = Canvas(bitmap)
    paint.color = Color.WHITE
    paint.shader = RadialGradient(128f, 128f, 128f, intArrayOf(0xA0B7FFFF.toInt(), 0x4855E6FF, 0x0055E6FF),
      floatArrayOf(0f, .12f, 1f), Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, 256f, 256f, paint)
    paint.shader = null
    paint.color = 0x66D8FFFF
    paint.strokeWidth = 1f
    c.drawLine(10f, 128f, 246f, 128f, paint)
    paint.color = 0xFFFFFFFF.toInt()
    c.drawLine(128f, 100f, 128f, 156f, paint)
  }

  /**
   * Trapezoid 30 px wide at the top widening to the full 400 px, with alpha fading down its
   * length; the path is reset afterwards because the helpers share it.
   */
  private val beam = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).also { bitmap ->
    val c = Canvas(bitmap)
    paint.shader = LinearGradient(0f, 0f, 0f, 800f, 0x35B9F6FF, 0x0040DFFF, Shader.TileMode.CLAMP)
    path.moveTo(185f, 0f)
    path.lineTo(215f, 0f)
    path.lineTo(400f, 800f)
    path.lineTo(0f, 800f)
    path.close()
    c.drawPath(path, paint)
    paint.shader = null
    path.reset()
  }

  /**
   * Static backdrop, null until the first prepare.
   */
  private var bitmap: Bitmap? = null
  /**
   * Together with seats, this is the cache key prepare compares by identity.
   */
  private var source: BrickArt? = null
  private var seats = 0
  /**
   * One "REACTOR ONLINE" sign per seat color.
   */
  private val online = arrayOfNulls<Bitmap>(4)
  private var alert: Bitmap? = null
  /**
   * Figure layer built by prepare for the current seat count.
   */
  private var service: Bitmap? = null

  /**
   * points holds x,y pairs; an odd count would index past the end. A null stroke skips the
   * outline.
   */
  private fun polygon(c: Canvas, color: Int, points: FloatArray, stroke: Int? = 0xFF0A1426.toInt()) {
    path.reset()
    path.moveTo(points[0], points[1])
    var i = 2
    while (i < points.size) {
      path.lineTo(points[i], points[i + 1])
      i += 2
    }
    path.close()
    paint.color = color
    paint.style = Paint.Style.FILL
    c.drawPath(path, paint)
    if (stroke != null) {
      paint.color = stroke
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = 2f
      c.drawPath(path, paint)
      paint.style = Paint.Style.FILL
    }
  }

  /**
   * Open polyline through x,y pairs; style returns to FILL so box keeps filling.
   */
  private fun line(c: Canvas, color: Int, width: Float, vararg points: Float) {
    path.reset()
    path.moveTo(points[0], points[1])
    var i = 2
    while (i < points.size) {
      path.lineTo(points[i], points[i + 1])
      i += 2
    }
    paint.color = color
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = width
    c.drawPath(path, paint)
    paint.style = Paint.Style.FILL
  }

  private fun box(c: Canvas, color: Int, x: Float, y: Float, w: Float, h: Float) {
    paint.color = color
    c.drawRect(x, y, x + w, y + h, paint)
  }

  /**
   * Text wider than 194.4 px is squeezed with textScaleX; e.g. natural 250 gives scale 0.7776 and
   * a 203 px bitmap. The zero check avoids dividing by zero.
   */
  private fun sign(label: String, color: Int): Bitmap {
    paint.textSize = 28f
    paint.textAlign = Paint.Align.CENTER
    paint.textScaleX = 1f
    val natural = paint.measureText(label)
    val target = minOf(natural, 194.40001f)
    paint.textScaleX = if (natural > 0f) target / natural else 1f
    val bitmap = Bitmap.createBitmap(ceil(target + 8).toInt(), 56, Bitmap.Config.ARGB_8888)
    paint.color = color
    // Subtracting half of ascent plus descent centres the glyphs vertically in the 56 px height.
    Canvas(bitmap).drawText(label, bitmap.width / 2f, 28f - (paint.ascent() + paint.descent()) / 2f, paint)
    paint.textScaleX = 1f
    return bitmap
  }

  /**
   * Reuse applies only to the same art instance (===) and count; any change rebuilds and recycles
   * every bitmap.
   */
  fun prepare(art: BrickArt?, count: Int) {
    if (bitmap != null && source === art && seats == count) return
    source = art
    seats = count
    bitmap?.recycle()
    paint.typeface = art?.font ?: Typeface.DEFAULT_BOLD

    online.indices.forEach { index ->
      online[index]?.recycle()
      online[index] = sign("REACTOR ONLINE", accents[index])
    }
    alert?.recycle()
    alert = sign("RED ALERT", 0xFFFF7766.toInt())

    bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).also { bitmap ->
      val c = Canvas(bitmap)
      // The backdrop is laid out in 1600×900 units, and the 1.2 scale fills 1920×1080.
      c.scale(1.2f, 1.2f)
      c.drawColor(0xFF080F20.toInt())
      // Nine tapered wall panels every 200 units, each with ribs at y 60, 170, … 610.
      repeat(9) { index ->
        val x = index * 200f
        polygon(c, if (index % 2 == 1) 0xFF162335.toInt() else 0xFF111C2E.toInt(),
          floatArrayOf(x, 0f, x + 194f, 0f, x + 174f, 745f, x + 8f, 745f))
        line(c, 0xFF2C5262.toInt(), 2f, x + 8f, 0f, x + 8f, 730f)
        var y = 60
        while (y < 700) {
          line(c, 0xFF253749.toInt(), 2f, x + 15f, y.toFloat(), x + 170f, y.toFloat())
          y += 110
        }
      }

      polygon(c, 0xFF202D3C.toInt(), floatArrayOf(470f, 90f, 1130f, 90f, 1210f, 710f, 390f, 710f))
      polygon(c, 0xFF0A1324.toInt(), floatArrayOf(500f, 110f, 1100f, 110f, 1160f, 700f, 440f, 700f))
      line(c, 0xFF486C77.toInt(), 5f, 800f, 120f, 800f, 699f)
      line(c, 0xFF9DC7C6.toInt(), 2f, 800f, 170f, 800f, 660f)
      // Lattice towers at x 40, 420, 800, 1180 and 1560; each rung polyline crosses back on itself
      // to form braces.
      var dx = 40
      while (dx < 1600) {
        val x = dx.toFloat()
        box(c, 0xFF263749.toInt(), x, 40f, 32f, 700f)
        var rung = 55
        while (rung < 720) {
          line(c, 0xFF425363.toInt(), 3f, x, rung.toFloat(), x + 32f, (rung + 85).toFloat(), x, (rung + 85).toFloat(), x + 32f, rung.toFloat())
          rung += 95
        }
        repeat(4) { index ->
          val rail = x + 45f + index * 7f
          line(c, 0xFF070D18.toInt(), 4f, rail, 40f, rail, 130f, rail + 30f, 200f, rail + 30f, 680f)
        }
        dx += 380
      }

      // Girders at y 100 and 710, with a truss of right-angle strokes every 35 units above each.
      intArrayOf(100, 710).forEach { y ->
        box(c, 0xFF30404E.toInt(), 0f, y.toFloat(), 1600f, 20f)
        var x = 0
        while (x < 1600) {
          line(c, 0xFF64737B.toInt(), 2f, x.toFloat(), (y - 25).toFloat(), x.toFloat(), y.toFloat())
          line(c, 0xFF64737B.toInt(), 2f, x.toFloat(), (y - 25).toFloat(), x + 35f, (y - 25).toFloat())
          x += 35
        }
      }

      box(c, 0xFF192638.toInt(), 0f, 760f, 1600f, 140f)
      // The top edge of each stripe is pulled toward x 800 by .75; e.g. stripe 0 spans 200–365 at
      // the top and 0–220 at the bottom.
      var stripe = -300
      while (stripe < 1800) {
        val x = stripe.toFloat()
        // Floor stripes converge towards the middle of the bay
        polygon(c, 0xFF243342.toInt(), floatArrayOf(800f + (x - 800f) * .75f, 760f, 800f + (x - 580f) * .75f, 760f, x + 220f, 900f, x, 900f))
        line(c, 0xFF415160.toInt(), 2f, x, 900f, 800f + (x - 800f) * .75f, 760f)
        stripe += 220
      }

      var screw = 0
      while (screw < 1600) {
        val x = screw.toFloat()
        polygon(c, 0xFF947342.toInt(), floatArrayOf(x, 760f, x + 24f, 760f, x + 2f, 776f, x - 22f, 776f), null)
        screw += 48
      }

      // Five columns at 100, 450, 800, 1150 and 1500, each with a faint light cone and a lamp
      // housing.
      var column = 100
      while (column < 1600) {
        val x = column.toFloat()
        polygon(c, 0x2270DFFF, floatArrayOf(x, 65f, x + 30f, 65f, x + 210f, 720f, x - 170f, 720f), null)
        polygon(c, 0xFF687782.toInt(), floatArrayOf(x - 12f, 50f, x + 42f, 50f, x + 36f, 67f, x - 7f, 67f))
        line(c, 0xFFCDFFFF.toInt(), 3f, x - 5f, 65f, x + 30f, 65f)
        column += 350
      }

      // Lamps are added with ADD at about 85% alpha, so overlaps brighten instead of covering.
      paint.xfermode = additive
      paint.alpha = 217
      var light = 0
      while (light < 5) {
        rect.set(70f + light * 350f, 30f, 270f + light * 350f, 180f)
        c.drawBitmap(lamp, null, rect, paint)
        light++
      }
      paint.xfermode = null
      paint.alpha = 255

      var stand = 70
      while (stand < 1600) {
        box(c, 0xFF67BBC1.toInt(), stand.toFloat(), 830f, 40f, 3f)
        stand += 180
      }

      // Four bays 385 units apart, each with a colored rail, a floor strip, a tinted floor and two
      // additive glows.
      intArrayOf(0xFF3FB4F2.toInt(), 0xFFFF6F82.toInt(), 0xFF74D14A.toInt(), 0xFFFFC62E.toInt()).forEachIndexed { index, color ->
        val x = 60f + index * 385f
        line(c, color, 5f, x, 90f, x, 698f)
        line(c, color, 5f, x + 40f, 742f, x + 265f, 742f)
        polygon(c, color and 0x00FFFFFF or 0x16000000, floatArrayOf(x + 40f, 780f, x + 265f, 780f, x + 340f, 900f, x - 25f, 900f), null)
        paint.xfermode = additive
        paint.color = 0xFFFFFFFF.toInt()
        glow(c, index, x - 80f, -50f, 250f, 200f)
        glow(c, index, x - 50f, 785f, 320f, 100f)
        paint.xfermode = null
      }

      // Multiply-and-modulo scatters 90 specks; e.g. index 1 lands at (193, 163) with size 2.
      // Every third speck is warm.
      repeat(90) { index ->
        box(c, if (index % 3 == 0) 0x66FFD493 else 0x3384CCDF, (index * 193 % 1600).toFloat(), (80 + index * 83 % 650).toFloat(), (index % 3 + 1).toFloat(), (index % 3 + 1).toFloat())
      }

      paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
      paint.textAlign = Paint.Align.CENTER
      paint.textSize = 25f
      paint.color = 0xFF95A6AD.toInt()
      c.drawText("lolbrick bay 04", 800f, 43f, paint)
      paint.textSize = 23.333332f
      paint.color = 0xFF536977.toInt()
      c.drawText("service / launch / standby", 800f, 67f, paint)
    }

    service?.recycle()
    service = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).also { bitmap ->
      val c = Canvas(bitmap)
      // Only indices 0–3 have figure names in MECHA.
      for (i in 0 until count) {
        // With no art or no image, that seat stays transparent in the layer.
        val figure = art?.image(MECHA[i]) ?: continue
        val cell = BrickDesign.cell(count, i)
        val x = BrickDesign.x(count, i)
        val y = BrickDesign.y(count, i)
        val w = cell * 9
        val h = cell * 18
        // The figure box is 1.3 times the 1.7w × 1.5h body, and 30% of the extra height goes
        // above. With cell 10 (w 90, h 180), height is 351 and the top is at y − 99.9.
        val figureHeight = h * 1.5f * 1.3f
        val top = y - h * 0.42f - (figureHeight - h * 1.5f) * 0.3f
        rect.set(x + w / 2 - w * 1.7f * 1.3f / 2, top,
                 x + w / 2 + w * 1.7f * 1.3f / 2, top + figureHeight)
        paint.color = 0xFFFFFFFF.toInt()
        c.drawBitmap(figure, null, rect, paint)
      }
    }
  }

  /**
   * Draws nothing until prepare has run; the bitmap already holds the 1.2 scale.
   */
  fun drawBase(c: Canvas) {
    bitmap?.let { c.drawBitmap(it, 0f, 0f, null) }
  }

  /**
   * Uses whatever xfermode and alpha the caller has set.
   */
  private fun glow(c: Canvas, index: Int, x: Float, y: Float, width: Float, height: Float) {
    rect.set(x, y, x + width, y + height)
    c.drawBitmap(glows[index], null, rect, paint)
  }

  fun draw(c: Canvas, time: Float, calm: Boolean, state: BrickScreen.Play?) {
    // Calm mode freezes every animation at time 0.
    val time = if (calm) 0f else time
    c.save()
    c.scale(1.2f, 1.2f)
    c.translate(800f, 50f)
    // Swings the beam about the pivot by up to 0.4 rad, converted to degrees; the −200 offset
    // centres the 400 px sprite on the pivot.
    c.rotate(sin(time * 0.12f) * 0.4f * 180f / Math.PI.toFloat())
    paint.xfermode = additive
    paint.alpha = 153
    c.drawBitmap(beam, -200f, 0f, paint)
    paint.alpha = 255
    paint.xfermode = null
    c.restore()

    c.save()
    c.scale(1.2f, 1.2f)
    // The hook sways up to 38 units either side.
    c.translate(1320f + sin(time * 0.17f) * 38f, 15f)
    paint.color = 0xFF536879.toInt()
    paint.strokeWidth = 3f
    c.drawLine(40f, 0f, 40f, 220f, paint)
    path.reset()
    path.moveTo(22f, 218f)
    path.lineTo(58f, 218f)
    path.lineTo(58f, 240f)
    path.lineTo(43f, 253f)
    path.lineTo(25f, 245f)
    path.lineTo(25f, 235f)
    path.lineTo(38f, 242f)
    path.lineTo(47f, 235f)
    path.lineTo(22f, 234f)
    path.close()
    paint.color = 0xFF97A2A5.toInt()
    c.drawPath(path, paint)
    paint.color = 0xFF0A1426.toInt()
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2f
    c.drawPath(path, paint)
    paint.style = Paint.Style.FILL
    c.restore()

    service?.let { c.drawBitmap(it, 0f, 0f, null) }
    // Seat count comes from prepare, not from the state.
    for (i in 0 until seats) {
      val cell = BrickDesign.cell(seats, i)
      val x = BrickDesign.x(seats, i)
      val y = BrickDesign.y(seats, i)
      val w = cell * 9
      val h = cell * 18
      val g = x - w * 0.35f
      val k = y - h * 0.42f
      val bodyWidth = w * 1.7f
      val bodyHeight = h * 1.5f
      val seat = state?.seats?.getOrNull(i)
      // Stack height in rows, measured from the topmost filled cell
      val firstCell = seat?.grid?.indexOfFirst { it > 0 } ?: -1
      // The grid is 9 cells wide and 18 rows tall. First filled index 40 is row 4, so height is 14
      // and the seat alerts. An empty grid gives −1, so height is 0.
      val height = if (firstCell >= 0) 18 - firstCell / 9 else 0
      // Both flags need a live seat. Alert means 14 or more rows and empty means fewer than 7, so
      // with no state neither applies.
      val alert = seat != null && seat.alive && height > 13
      val empty = seat != null && seat.alive && height < 7
      // The color index is clamped to 0–3. With no state, the seat index picks the color.
      val color = if (seat != null) seat.color.coerceIn(0, 3) else i
      val accent = if (alert) 4 else color
      paint.xfermode = additive

      // Alert pulses between .45 and .95, empty between .60 and .96, and calm stays at .5.
      val glow = when {
        calm -> .5f
        alert -> .7f + sin(time * 7f) * .25f
        empty -> .78f + sin(time * 2f) * .18f
        else -> .40f
      }
      paint.alpha = (glow * 255).toInt().coerceIn(0, 255)
      glow(c, accent, g + bodyWidth * .23f, k + bodyHeight * .04f, bodyWidth * .54f, bodyHeight * .18f)
      // This small glint slides from .40 to .54 of the body width, then jumps back each cycle.
      glow(c, accent, g + bodyWidth * (.4f + (time * .6f % 1f) * .14f), k + bodyHeight * .1f, bodyWidth * .09f, bodyHeight * .05f)
      glow(c, accent, g + bodyWidth * .17f, k + bodyHeight * .17f, bodyWidth * .66f, bodyHeight * .25f)
      if (empty) {
        glow(c, accent, x - w * .4f, y + h * .26f, w * 1.8f, w * 1.2f)
      }
      if (alert) {
        glow(c, accent, x - w * .25f, y - h * .28f, w * 1.5f, h * 1.3f)
      }
      paint.xfermode = null
      paint.alpha = 255

      paint.color = accents[color]
      // An accent bar with a 9.6-unit white head crosses the cell width once every 1/.24 ≈ 4.2
      // time units; each seat is offset by .2 of a cycle.
      c.drawRect(x + ((time * .24f + i * .2f) % 1f) * w, y - h * .15f, x + ((time * .24f + i * .2f) % 1f) * w + 38.4f, y - h * .15f + 4.5f, paint)
      paint.color = 0xFFFFFFFF.toInt()
      c.drawRect(x + ((time * .24f + i * .2f) % 1f) * w, y - h * .15f, x + ((time * .24f + i * .2f) % 1f) * w + 9.6f, y - h * .15f + 4.5f, paint)

      val badge = when {
        // this.alert is the sign bitmap, shadowed by the local flag.
        alert -> this.alert
        empty -> online[color]
        else -> null
      }
      if (badge != null) {
        c.drawBitmap(badge, x + w / 2 - badge.width / 2, y - h * (if (alert) .27f else .3f) - badge.height / 2, null)
      }

      // Scales the clip to .3w wide, keeping its aspect ratio, with 92% of its height above y +
      // 1.13h; each seat starts .7 later.
      source?.clip("wisp_rise")?.let { wisp ->
        val width = w * .3f
        val height = wisp.h * width / wisp.w
        rect.set(x + w * 1.12f - width * .5f, y + h * 1.13f - height * .92f,
          x + w * 1.12f + width * .5f, y + h * 1.13f + height * .08f)
        paint.color = 0xFFFFFFFF.toInt()
        wisp.draw(c, wisp.frameAt(i * .7f + time, true), rect, paint, src)
      }

      // Every 8 time units per seat, offset by 1.7, sparks show for phase .1–.35 and fade out;
      // phase .2 gives alpha 153.
      val phase = (i * 1.7f + time) % 8f
      if (!calm && phase > .1f && phase < .35f) {
        paint.xfermode = additive
        paint.alpha = ((1f - (phase - .1f) * 4f) * 255).toInt()
        rect.set(x + w * .7f, y + h * .3f, x + w * 1.2f, y + h * .3f + w * .5f)
        c.drawBitmap(weld, null, rect, paint)
        paint.alpha = 255
        paint.xfermode = null
      }
    }
  }

  /**
   * Also recycles the sprites made at construction, so this instance must not draw or prepare
   * again.
   */
  fun release() {
    bitmap?.recycle()
    bitmap = null
    service?.recycle()
    service = null
    beam.recycle()
    weld.recycle()
    lamp.recycle()
    glows.forEach { it.recycle() }
    online.forEach { it?.recycle() }
    alert?.recycle()
    alert = null
  }

  companion object {
    /**
     * Image names looked up in the art, one per seat index.
     */
    private val MECHA = arrayOf("mecha_0", "mecha_1", "mecha_2", "mecha_3")
  }
}
