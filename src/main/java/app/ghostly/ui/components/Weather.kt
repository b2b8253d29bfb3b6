package app.ghostly.ui.components

/** Kind of outdoor weather to draw. */
enum class Weather { CLEAR, RAIN, SNOW }
