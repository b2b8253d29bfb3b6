/*
 * Builds the room's colours from one accent: its hue drives the light tints and the three curtain
 * gradients directly, while the sky, water and island shades use a hue pulled only part way toward
 * it and differ in saturation and value.
 */
package app.ghostly.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The room's colours, derived from one accent hue. Changing the accent
 *  re-colours the sky, the water and the curtains together. */
internal class NightPalette(accent: Color) {
    val hue = hueOf(accent, 254f)

    // The sky hue leans from 244 toward the accent hue, at 0.35 strength.
    private val skyHue = lerpHue(244f, hue, 0.35f)

    val skyTop = hsv(skyHue, 0.77f, 0.10f)
    val skyMid = hsv(skyHue, 0.73f, 0.17f)
    val skyHorizon = hsv(skyHue + 3f, 0.70f, 0.26f)
    val waterTop = hsv(skyHue + 2f, 0.72f, 0.125f)
    val waterBottom = hsv(skyHue + 2f, 0.75f, 0.03f)
    val island = hsv(skyHue, 0.62f, 0.085f)

    /** The palest tint of the accent. */
    val light = hsv(hue, 0.20f, 1.00f)
    val halo = hsv(hue, 0.47f, 1.00f)
    val ghostTone = hsv(hue, 0.38f, 1.00f)

    /**
     * Alpha rises from 0 at the top through 0.16, 0.50 and 0.86 times peak at stops 0.40, 0.70 and
     * 0.925, then falls to 0 at the bottom; the warm wave (peak 0.90) tops out at 0.774. The
     * gradient spans y 0 to 1, so it must be drawn in unit-height coordinates.
     */
    private fun curtain(dh0: Float, s0: Float, dh1: Float, s1: Float, dh2: Float, s2: Float, v2: Float, peak: Float) =
        Brush.verticalGradient(
            0f to hsv(hue + dh2, s2, v2, 0f),
            0.40f to hsv(hue + dh2, s2, v2, 0.16f * peak),
            0.70f to hsv(hue + dh1, s1, 1.00f, 0.50f * peak),
            0.925f to hsv(hue + dh0, s0, 1.00f, 0.86f * peak),
            1f to hsv(hue + dh0, s0, 1.00f, 0f),
            startY = 0f,
            endY = 1f,
        )

    /** The main curtain wave, close to the accent hue. */
    val main = curtain(0f, 0.35f, 0f, 0.60f, -5f, 0.75f, 0.94f, 1.00f)

    /** The warm wave, shifted toward higher hues. */
    val warm = curtain(38f, 0.39f, 22f, 0.64f, 18f, 0.76f, 1.00f, 0.90f)

    /** The cold wave, shifted toward lower hues. */
    val cold = curtain(-58f, 0.44f, -45f, 0.71f, -29f, 0.77f, 1.00f, 0.82f)
}
