package app.ghostly.ui.components

/** A sky anchor: the horizon in room coordinates plus the camera's yaw
 *  and zoom. */
class SkyAnchor(val horizon: Float, val yaw: Float, val zoom: Float)
