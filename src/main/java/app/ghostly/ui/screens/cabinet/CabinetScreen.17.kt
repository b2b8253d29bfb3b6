/*
 * Draws a small fixed-size circular color marker as a Compose composable.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Small round dot filled with [color]. */
@Composable
fun ColorDot(color: Color) {
    // Clip comes before background so the fill stays inside the circle; swapping them would paint
    // a full 8 dp square.
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}
