/*
 * Whether the app can be seen right now. The window writes it; screens read it to resume work
 * when the app comes back into view.
 */
package app.ghostly.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

/** The app's visibility, shared by every screen. */
object AmbientMotion {
    /** True while the app's window is shown; the window sets it when it is hidden or shown again. */
    val visible = MutableStateFlow(true)
}
