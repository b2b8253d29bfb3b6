/*
 * Hue arithmetic for the night palette: build a colour from hue, saturation and value (any hue,
 * wrapped into 0..360), read a colour's hue, and blend two hues along the shorter way round.
 */
package app.ghostly.ui.components

import androidx.compose.ui.graphics.Color

/** A colour from hue in degrees (wrapped into 0..360), saturation, value and alpha. */
internal fun hsv(h: Float, s: Float, v: Float, a: Float = 1f): Color =
    Color.hsv((h % 360f + 360f) % 360f, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f), a.coerceIn(0f, 1f))

/** The hue of [c] in degrees, or [fallback] for a grey that has none. */
internal fun hueOf(c: Color, fallback: Float): Float {
    val max = maxOf(c.red, c.green, c.blue)
    val d = max - minOf(c.red, c.green, c.blue)
    if (d < 1e-3f) return fallback
    val h = when (max) {
        c.red -> ((c.green - c.blue) / d) % 6f
        c.green -> (c.blue - c.red) / d + 2f
        else -> (c.red - c.green) / d + 4f
    } * 60f
    return (h + 360f) % 360f
}

/** The hue [t] of the way from [from] to [to], going the shorter way round the circle. */
internal fun lerpHue(from: Float, to: Float, t: Float): Float {
    val d = ((to - from) % 360f + 540f) % 360f - 180f
    return from + d * t
}
