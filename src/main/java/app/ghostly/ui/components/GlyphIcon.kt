/*
 * Draws a vector icon through the Material Icon and can add a faint dark drop shadow behind it.
 * The shadow copies are placed the same way the icon is, centred and scaled to fit. The fully
 * qualified call at the end reaches the Material Icon rather than this same-named function.
 */
package app.ghostly.ui.components

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    shadow: Boolean = true,
) {
    val painter = rememberVectorPainter(imageVector)
    val contentModifier =
        if (shadow && tint != Color.Unspecified && tint.alpha > 0.01f) {
            // drawWithCache runs this block again only when the size or the read state changes, so
            // the geometry is not recomputed on every draw.
            modifier.drawWithCache {
                // For example, a 24×24 icon in a 48×32 box gives scale 32/24, so scaled is 32×32,
                // left is 8 and top is 0.
                val scale = ContentScale.Fit.computeScaleFactor(painter.intrinsicSize, size)
                val scaled =
                    Size(
                        painter.intrinsicSize.width * scale.scaleX,
                        painter.intrinsicSize.height * scale.scaleY,
                    )
                val left = (size.width - scaled.width) / 2f
                val top = (size.height - scaled.height) / 2f
                val offset = 0.55.dp.toPx()
                // Dark tints (luminance below 0.16) get a weaker shadow. For example, a light tint
                // at alpha 0.5 gives 0.12 × 0.5 = 0.06.
                val alpha = (if (tint.luminance() < 0.16f) 0.035f else 0.12f) * tint.alpha
                // The black tint makes every copy a plain silhouette, whatever colours the vector
                // has.
                val colorFilter = ColorFilter.tint(Color.Black)

                // Three faint dark copies behind the icon form a soft drop shadow
                onDrawBehind {
                    translate(left - offset, top + offset) {
                        with(painter) { draw(scaled, alpha = alpha, colorFilter = colorFilter) }
                    }
                    translate(left + offset, top + offset) {
                        with(painter) { draw(scaled, alpha = alpha, colorFilter = colorFilter) }
                    }
                    translate(left, top + offset * 2f) {
                        with(painter) { draw(scaled, alpha = alpha, colorFilter = colorFilter) }
                    }
                }
            }
        } else {
            modifier
        }

    androidx.compose.material3.Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = contentModifier,
        tint = tint,
    )
}
