package app.ghostly.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A clock that can be held at a fixed moment. */
object ShowClock {
    /** The held wall clock in milliseconds. Null lets it run. */
    var wallMs: Long? by mutableStateOf(null)

    /** When true, the weather is forced clear. */
    var clear: Boolean = false
}
