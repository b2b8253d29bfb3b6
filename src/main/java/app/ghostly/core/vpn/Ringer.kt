package app.ghostly.core.vpn

/** The device ringer mode. */
enum class Ringer { NORMAL, VIBRATE, SILENT }
