/*
 * Declares five fixed tone values for UI components.
 */
package app.ghostly.ui.components

enum class Tone { NEUTRAL, ACCENT, OK, WARN, BAD }
