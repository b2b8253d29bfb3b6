/*
 * Fixed corner radii in dp; tile and control both use 16.
 */
package app.ghostly.ui.components

import androidx.compose.ui.unit.dp

/** Corner radii shared by panels and controls. */
object Radius {
    val card = 24.dp
    val tile = 16.dp
    val control = 16.dp
    val chip = 10.dp
}
