/*
 * Sets up the app's TV theme: a fixed dark color scheme, a typography whose every style uses a
 * Bricolage family loaded from assets, and a second extra-bold family exposed through
 * LocalDisplay. SolvetixTheme nests MaterialTheme, then the LocalDisplay provider, then TvCanvas,
 * which replaces LocalDensity so a 1920x1080 dp layout scales uniformly. Because TvCanvas is
 * innermost, content sees theme, display family and scaled density together.
 */
package com.solvetix.tv.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.tv.material3.ColorScheme
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Typography
import androidx.tv.material3.darkColorScheme

/**
 * Private, so content reaches these colors only through MaterialTheme in SolvetixTheme; text on
 * pink primary and lime secondary uses the deep background color.
 */
private val SolvetixDarkScheme: ColorScheme =
    darkColorScheme(
        primary = SolvetixColors.pink,
        onPrimary = SolvetixColors.bgDeep,
        secondary = SolvetixColors.lime,
        onSecondary = SolvetixColors.bgDeep,
        background = SolvetixColors.bgDeep,
        onBackground = SolvetixColors.onBg,
        surface = SolvetixColors.bgPanel,
        onSurface = SolvetixColors.onBg,
        surfaceVariant = SolvetixColors.bgPanel,
        onSurfaceVariant = SolvetixColors.onBgDim,
    )

/** Bricolage extra-bold family for hero/display text. */
val LocalDisplay = staticCompositionLocalOf<FontFamily> { FontFamily.Default }

@Composable
fun SolvetixTheme(content: @Composable () -> Unit) {
    val assets = LocalContext.current.assets
    // Keyed on the AssetManager so the family is rebuilt only when it changes, not on every
    // recomposition. Weights resolve one step heavier: Normal and Medium use the semibold file,
    // SemiBold and Bold the bold file, ExtraBold and Black the extra-bold file.
    val displayFamily = remember(assets) {
        FontFamily(
            Font("fonts/bricolage_semibold.ttf", assets, FontWeight.Normal),
            Font("fonts/bricolage_semibold.ttf", assets, FontWeight.Medium),
            Font("fonts/bricolage_bold.ttf", assets, FontWeight.SemiBold),
            Font("fonts/bricolage_bold.ttf", assets, FontWeight.Bold),
            Font("fonts/bricolage_extrabold.ttf", assets, FontWeight.ExtraBold),
            Font("fonts/bricolage_extrabold.ttf", assets, FontWeight.Black),
        )
    }
    // Every listed weight points at the extra-bold file, so LocalDisplay text looks extra-bold
    // whether it asks for Normal, Bold or ExtraBold.
    val heroFamily = remember(assets) {
        FontFamily(
            Font("fonts/bricolage_extrabold.ttf", assets, FontWeight.Normal),
            Font("fonts/bricolage_extrabold.ttf", assets, FontWeight.Bold),
            Font("fonts/bricolage_extrabold.ttf", assets, FontWeight.ExtraBold),
        )
    }
    val baseline = Typography()

    // Each style keeps baseline's size, weight and spacing and only swaps the family, so bodyLarge
    // at Normal weight renders with the semibold file.
    val typography =
        Typography(
            displayLarge = baseline.displayLarge.copy(fontFamily = displayFamily),
            displayMedium = baseline.displayMedium.copy(fontFamily = displayFamily),
            displaySmall = baseline.displaySmall.copy(fontFamily = displayFamily),
            headlineLarge = baseline.headlineLarge.copy(fontFamily = displayFamily),
            headlineMedium = baseline.headlineMedium.copy(fontFamily = displayFamily),
            headlineSmall = baseline.headlineSmall.copy(fontFamily = displayFamily),
            titleLarge = baseline.titleLarge.copy(fontFamily = displayFamily),
            titleMedium = baseline.titleMedium.copy(fontFamily = displayFamily),
            titleSmall = baseline.titleSmall.copy(fontFamily = displayFamily),
            bodyLarge = baseline.bodyLarge.copy(fontFamily = displayFamily),
            bodyMedium = baseline.bodyMedium.copy(fontFamily = displayFamily),
            bodySmall = baseline.bodySmall.copy(fontFamily = displayFamily),
            labelLarge = baseline.labelLarge.copy(fontFamily = displayFamily),
            labelMedium = baseline.labelMedium.copy(fontFamily = displayFamily),
            labelSmall = baseline.labelSmall.copy(fontFamily = displayFamily),
        )

    MaterialTheme(colorScheme = SolvetixDarkScheme, typography = typography) {
        CompositionLocalProvider(LocalDisplay provides heroFamily) {
            TvCanvas(content)
        }
    }
}

/**
 * Density policy. The layout is authored on a fixed 1920x1080 canvas that scales uniformly
 * to fit the available space, keeping its aspect ratio. We emulate it by overriding the
 * composition's LocalDensity so that the canvas fits the smaller of the two scale factors.
 * Font scale is preserved.
 */
const val CANVAS_WIDTH_DP = 1920f
const val CANVAS_HEIGHT_DP = 1080f

@Composable
internal fun TvCanvas(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val outer = LocalDensity.current
        // Constraints are in pixels, so dividing by the canvas size in dp gives pixels per dp, and
        // the smaller factor keeps the whole canvas visible. 3840x2160 gives 2.0; 2560x1080 gives
        // min(1.333, 1.0) = 1.0, leaving side space unused.
        val scale = minOf(
            constraints.maxWidth / CANVAS_WIDTH_DP,
            constraints.maxHeight / CANVAS_HEIGHT_DP
        )
        // Keeping outer.fontScale means sp text still follows the user's font size setting on top
        // of the canvas scale.
        CompositionLocalProvider(LocalDensity provides Density(scale, outer.fontScale)) {
            content()
        }
    }
}
