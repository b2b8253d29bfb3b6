package app.ghostly.ui.components

/** Weather to render and how heavily ([amount]). */
class WeatherNow(val kind: Weather, val amount: Float)
