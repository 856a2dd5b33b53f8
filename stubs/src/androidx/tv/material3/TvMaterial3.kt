// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry here serves.
// Only the members this app calls; each hands on to androidx.compose.material3 where that does the work.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.material3.MaterialTheme as M3Theme

/**
 * tv-material has its own ColorScheme and Typography classes; here they are compose material3's,
 * so values pass straight between the two libraries.
 */
typealias ColorScheme = androidx.compose.material3.ColorScheme
typealias Typography = androidx.compose.material3.Typography

val LocalTextStyle: ProvidableCompositionLocal<TextStyle> get() = androidx.compose.material3.LocalTextStyle
val LocalContentColor: ProvidableCompositionLocal<Color> get() = androidx.compose.material3.LocalContentColor

/**
 * All ten colors are required here, while tv-material's darkColorScheme gives each one a default;
 * roles not named take compose material3's dark defaults.
 */
fun darkColorScheme(
    primary: Color, onPrimary: Color, secondary: Color, onSecondary: Color,
    background: Color, onBackground: Color, surface: Color, onSurface: Color,
    surfaceVariant: Color, onSurfaceVariant: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary, onPrimary = onPrimary, secondary = secondary, onSecondary = onSecondary,
    background = background, onBackground = onBackground, surface = surface, onSurface = onSurface,
    surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant,
)

/** Like tv-material, the theme also makes bodyLarge the text style its content starts from; LocalContentColor keeps its default. */
@Composable
fun MaterialTheme(colorScheme: ColorScheme = M3Theme.colorScheme, typography: Typography = M3Theme.typography, content: @Composable () -> Unit) {
    M3Theme(colorScheme = colorScheme, typography = typography) {
        CompositionLocalProvider(LocalTextStyle provides typography.bodyLarge, content = content)
    }
}

object MaterialTheme {
    val colorScheme: ColorScheme @Composable @ReadOnlyComposable get() = M3Theme.colorScheme
    val typography: Typography @Composable @ReadOnlyComposable get() = M3Theme.typography
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontStyle = fontStyle, fontWeight = fontWeight,
    fontFamily = fontFamily, letterSpacing = letterSpacing, textDecoration = textDecoration, textAlign = textAlign,
    lineHeight = lineHeight, overflow = overflow, softWrap = softWrap, maxLines = maxLines, minLines = minLines,
    onTextLayout = onTextLayout, style = style,
)

@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
    lineHeight = lineHeight, maxLines = maxLines, style = style,
)

class Border(val border: BorderStroke?, val shape: Shape? = null) {
    companion object { val None = Border(null) }
}

class Glow(val elevationColor: Color, val elevation: androidx.compose.ui.unit.Dp) {
    companion object { val None = Glow(Color.Transparent, androidx.compose.ui.unit.Dp(0f)) }
}

class ButtonShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape)
class ButtonScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)
class ButtonGlow(val glow: Glow, val focusedGlow: Glow, val pressedGlow: Glow)
class ButtonBorder(val border: Border, val focusedBorder: Border, val pressedBorder: Border)
class ButtonColors(
    val containerColor: Color, val contentColor: Color,
    val focusedContainerColor: Color, val focusedContentColor: Color,
    val pressedContainerColor: Color, val pressedContentColor: Color,
)

object ButtonDefaults {
    private val DefaultShape = RoundedCornerShape(50)

    fun shape(shape: Shape = DefaultShape, focusedShape: Shape = shape, pressedShape: Shape = shape) =
        ButtonShape(shape, focusedShape, pressedShape)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ButtonScale(scale, focusedScale, pressedScale)

    fun glow(glow: Glow = Glow.None, focusedGlow: Glow = glow, pressedGlow: Glow = glow) =
        ButtonGlow(glow, focusedGlow, pressedGlow)

    fun border(border: Border = Border.None, focusedBorder: Border = border, pressedBorder: Border = focusedBorder) =
        ButtonBorder(border, focusedBorder, pressedBorder)

    fun colors(
        containerColor: Color, contentColor: Color,
        focusedContainerColor: Color = containerColor, focusedContentColor: Color = contentColor,
        pressedContainerColor: Color = focusedContainerColor, pressedContentColor: Color = focusedContentColor,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor, pressedContainerColor, pressedContentColor)
}

/** A focusable key: scales while focused, OK / Enter / a click call onClick. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(M3Theme.colorScheme.primary, M3Theme.colorScheme.onPrimary),
    scale: ButtonScale = ButtonDefaults.scale(),
    glow: ButtonGlow = ButtonDefaults.glow(),
    border: ButtonBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues = PaddingValues(androidx.compose.ui.unit.Dp(16f)),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val s = when { pressed -> scale.pressedScale; focused -> scale.focusedScale; else -> scale.scale }
    val sh = when { pressed -> shape.pressedShape; focused -> shape.focusedShape; else -> shape.shape }
    val b = when { pressed -> border.pressedBorder; focused -> border.focusedBorder; else -> border.border }
    val container = when { pressed -> colors.pressedContainerColor; focused -> colors.focusedContainerColor; else -> colors.containerColor }
    val contentColor = when { pressed -> colors.pressedContentColor; focused -> colors.focusedContentColor; else -> colors.contentColor }
    // The glow argument is never drawn, and there is no enabled or onLongClick parameter, unlike
    // tv-material's Button, which draws its glow and takes both.
    var m = modifier.graphicsLayer { scaleX = s; scaleY = s }
    b.border?.let { m = m.border(it, b.shape ?: sh) }
    Row(
        m.background(container, sh).clickable(interactionSource = source, indication = null, onClick = onClick).padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}
