package app.ghostly.ui.components

import androidx.compose.ui.graphics.Path

/** The mascot silhouette: the body path and the separate flame paths. */
internal class MascotShape(val body: Path, val flames: List<Path>)
