package com.solvetix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getTextLayoutResult
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.isUnspecified
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.LocalTextStyle
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The semantics key carrying the scale FitText rendered at (1.0 = the full design size; below that
 * it shrank to fit its bounds).
 */
val FitScale = SemanticsPropertyKey<Float>("FitScale")

/** How small [FitText] will go to fit its bounds before it truncates instead. */
const val FIT_TEXT_MIN_SCALE = 0.6f

/**
 * Text that **fits** its bounds. Given the constraints it's measured with, it renders the text at
 * the LARGEST font that fits (shrinking to [minScale] at most), and only once [minScale] still
 * can't fit does it truncate with an ellipsis.
 *
 * This is layout-only: it measures the string with a [TextMeasurer] and re-lays it out with the
 * `fontSize` (and any sp `lineHeight`/`letterSpacing`) scaled, so the rest of the style, such as
 * `family`/`weight`, is preserved.
 *
 * It draws at the real placement rect (`Layout` + `drawBehind` + semantics) — the font scales to fit
 * the box, not the box grows around the font.
 *
 * There is no `italic` parameter; [style] can supply it.
 */
@Composable
fun FitText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = 1,
    minScale: Float = FIT_TEXT_MIN_SCALE,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    // Fallback order: the explicit color, then the style's color, then the ambient content color.
    val resolvedColor = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    // The full style to fit at, as a single value: the ambient style with [style] then the explicit
    // size/typeface layered on — so every typeface field is carried through and only the sizes are
    // scaled by the shrink loop below. merge() is only ambient ⊕ explicit.
    val fitStyle = LocalTextStyle.current.merge(style).merge(
        TextStyle(
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
            textAlign = textAlign ?: TextAlign.Unspecified,
            lineHeight = lineHeight,
        ),
    ).let { // a size given without a line height drops the ambient one, made for another size, for the font's own
        if (fontSize.isSpecified && lineHeight.isUnspecified) it.copy(lineHeight = TextUnit.Unspecified) else it
    }
    val measurer = rememberTextMeasurer(cacheSize = 16)
    val laid = remember { mutableStateOf<Fit?>(null) }
    // Kept out of the policy's remember keys. A new onTextLayout lambda each recomposition would
    // otherwise rebuild the policy.
    val heard = rememberUpdatedState(onTextLayout)
    // Built once per input set.
    val policy = remember(text, fitStyle, maxLines, minScale, measurer) {
        // The policy holds the fitted style itself, so a change to any of these keys builds a new
        // one.
        FitTextPolicy(measurer, text, fitStyle, maxLines, minScale, laid, heard)
    }
    Layout(
        modifier = modifier
            .semantics(mergeDescendants = false) {
                this.text = AnnotatedString(text)
                // Before the first measure this reports full size.
                this[FitScale] = laid.value?.scale ?: 1f
                // Returns false until a measure has produced a layout.
                getTextLayoutResult { out -> laid.value?.let { out.add(it.layout) } != null }
            }
            .drawBehind { laid.value?.let { drawText(it.layout, color = resolvedColor, topLeft = Offset(0f, it.drop)) } },
        measurePolicy = policy,
    )
}

/** Measures at the constraints it's given and lays the text at the real rect; reports intrinsic
 *  widths from a measure without width constraints and intrinsic heights from a fit at that width. */
private class FitTextPolicy(
    private val measurer: TextMeasurer,
    private val text: String,
    private val base: TextStyle,
    private val maxLines: Int,
    private val minScale: Float,
    private val laid: MutableState<Fit?>,
    private val heard: androidx.compose.runtime.State<((TextLayoutResult) -> Unit)?>,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val fit = fitLayout(measurer, text, base, maxLines, minScale, constraints)
        // The drawBehind and semantics blocks read this state. Until the first measure it is null,
        // so nothing is drawn or reported.
        laid.value = fit
        // This runs on every measure. It is read through State so the newest lambda is called
        // without rebuilding the policy.
        heard.value?.invoke(fit.layout)
        val w = fit.layout.size.width
        val h = fit.height
        // The baselines are shifted by the drop so sibling alignment follows the glyphs where they
        // are drawn.
        return layout(w, h, mapOf(
            FirstBaseline to (fit.drop + fit.layout.firstBaseline).roundToInt(),
            LastBaseline to (fit.drop + fit.layout.lastBaseline).roundToInt(),
        )) { /* drawn by drawBehind at the real rect */ }
    }
    /**
     * This is the full-size width with no width limit, so a parent sizing to it leaves room for
     * the text unshrunk.
     */
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int) =
        ceil(measurer.measure(text, base, softWrap = maxLines > 1, maxLines = maxLines).multiParagraph.maxIntrinsicWidth).toInt()
    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int {
        val mp = measurer.measure(text, base, softWrap = maxLines > 1, maxLines = maxLines).multiParagraph
        // A single line cannot wrap, so its narrowest width is its full width. Shrinking is not
        // counted here.
        return ceil(if (maxLines > 1) mp.minIntrinsicWidth else mp.maxIntrinsicWidth).toInt()
    }
    /**
     * The minimum and maximum heights are the same fitted height at this width, including any
     * shrink and the kept single-line band.
     */
    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int) =
        fitLayout(measurer, text, base, maxLines, minScale, Constraints(maxWidth = width)).height
    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int) =
        fitLayout(measurer, text, base, maxLines, minScale, Constraints(maxWidth = width)).height
}

/**
 * Fit [text]: lay it out at full size within [constraints] (wrapping only when [maxLines] > 1). If
 * that overflows, SHRINK the font (binary search) down to [minScale]; only once minScale can't hold
 * it, truncate with an ellipsis. Returns the laid layout + the vertical drop that keeps a shrunk
 * single line in the natural single-line band, so it sits where it did at full size.
 */
private fun fitLayout(
    measurer: TextMeasurer, text: String, base: TextStyle, maxLines: Int, minScale: Float,
    constraints: Constraints,
): Fit {
    // Same width bounds and height cap as given, but without a minimum height.
    val fit = Constraints(constraints.minWidth, constraints.maxWidth, 0, constraints.maxHeight)
    // Without wrapping, a single line overflows horizontally instead of breaking onto another
    // line.
    val wrap = maxLines > 1
    fun at(scale: Float): TextLayoutResult =
        measurer.measure(text, scaled(base, scale), overflow = TextOverflow.Clip, softWrap = wrap, maxLines = maxLines, constraints = fit)
    val natural = at(1f)
    // With no font size set, scaled() returns the style unchanged, so shrinking cannot help and
    // the full-size layout is used even if it overflows (clipped).
    if (!natural.hasVisualOverflow || base.fontSize.isUnspecified) {
        return Fit(natural, 1f, natural.size.height, drop = 0f)   // full size fits — the common case
    }
    // Smallest size still allowed — if even THIS overflows, truncate with ellipsis instead.
    var lo = minScale; var hi = 1f
    // Even minScale overflows, so the text is truncated at minScale and the reported scale stays
    // minScale.
    val wrapped = if (at(lo).hasVisualOverflow) {
        measurer.measure(
            text, scaled(base, lo), overflow = TextOverflow.Ellipsis,
            softWrap = true, maxLines = maxLines, constraints = fit,
        )
    } else {
        // Binary search that keeps lo fitting and hi overflowing. Six halvings narrow the gap to
        // (1 - minScale) / 64; at the default 0.6 that is 0.4 / 64 = 0.00625.
        repeat(6) {
            val mid = (lo + hi) / 2
            if (at(mid).hasVisualOverflow) hi = mid else lo = mid
        }
        // lo is the largest scale tried that fits, so this re-measure at lo is the layout that
        // gets drawn.
        at(lo)
    }
    // When a single line was asked for and the full-size text stayed on one line within the height
    // cap, keep the natural line's height and drop the smaller glyphs onto its baseline, clamped so
    // they stay inside the band.
    var drop = 0f
    // The shrunk layout's own height, unless the single-line band below replaces it.
    var height = wrapped.size.height
    // Example: the natural line is 40 px tall with its baseline at 30, and the shrunk line is 28
    // tall with its baseline at 21. That gives a drop of 9, within the clamp [0, 12], and a
    // reported height of 40.
    if (!wrap && natural.lineCount <= 1 && natural.size.height <= constraints.maxHeight) {
        drop = (natural.firstBaseline - wrapped.firstBaseline)
            .coerceIn(0f, (natural.size.height - wrapped.size.height).coerceAtLeast(0).toFloat())
        height = natural.size.height
    }
    return Fit(wrapped, lo, height, drop)
}

/** A laid-out string + the scale it shrank to + its height + the vertical drop it is drawn at. */
private class Fit(val layout: TextLayoutResult, val scale: Float, val height: Int, val drop: Float)

/** Scales the font size, and any sp line height and letter spacing, by [scale]. */
private fun scaled(style: TextStyle, scale: Float) =
    if (scale == 1f || style.fontSize.isUnspecified) style else style.copy(
        fontSize = style.fontSize * scale,
        lineHeight = if (style.lineHeight.isSp) style.lineHeight * scale else style.lineHeight,
        letterSpacing = if (style.letterSpacing.isSp) style.letterSpacing * scale else style.letterSpacing,
    )
