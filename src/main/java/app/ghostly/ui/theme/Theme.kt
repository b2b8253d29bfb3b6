/*
 * The app's look: one dark night palette (GhostColors) that every screen reads through
 * Ghost.colors, the Material 3 theme built on it, the shared easing curve and the dark text shadow
 * used on accent-filled buttons.
 */
package app.ghostly.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle

/** The app's colours. ink is the main text, ink2…ink4 are ever fainter text; surface2/3 fill tiles and controls. */
@Immutable
class GhostColors(
    val accent: Color,
    /** Text and icons drawn on an accent fill. */
    val accentInk: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val ink4: Color,
    val ok: Color,
    val warn: Color,
    val bad: Color,
    val surface2: Color,
    val surface3: Color,
    /** Borders of plates and fields. */
    val line: Color,
    /** The faintest border, around tiles and pickers. */
    val hairline: Color,
)

/** Entry point to the palette. */
object Ghost {
    /** The night palette: light text on dark violet surfaces. */
    val colors = GhostColors(
        accent = Color(0xFF8D7BFF),
        accentInk = Color(0xFFFFFFFF),
        ink = Color(0xFFF1EFFA),
        ink2 = Color(0xFFC4C0D8),
        ink3 = Color(0xFF9591AD),
        ink4 = Color(0xFF6E6A88),
        ok = Color(0xFF4ADE80),
        warn = Color(0xFFF5B547),
        bad = Color(0xFFF87171),
        surface2 = Color(0xFF1D1A33),
        surface3 = Color(0xFF27243F),
        line = Color(0x29FFFFFF),
        hairline = Color(0x14FFFFFF),
    )
}

/** Material 3 in the night palette; text without its own colour is drawn in ink. */
@Composable
fun GhostTheme(content: @Composable () -> Unit) {
    val c = Ghost.colors
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = c.accent, onPrimary = c.accentInk, secondary = c.accent,
            background = Color(0xFF110F22), onBackground = c.ink,
            surface = c.surface2, onSurface = c.ink, surfaceVariant = c.surface3, onSurfaceVariant = c.ink2,
            surfaceContainer = c.surface3, outline = c.line, error = c.bad,
        ),
    ) {
        CompositionLocalProvider(LocalContentColor provides c.ink, content = content)
    }
}

/** Shared motion curves. */
object Motion {
    /** A soft ease-out used for settling moves. */
    val ease: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
}

/** A faint dark shadow under the text, so light text stays legible on a light accent. */
fun TextStyle.withDarkTextShadow(): TextStyle =
    copy(shadow = Shadow(Color.Black.copy(alpha = 0.35f), Offset(0f, 1f), 3f))
