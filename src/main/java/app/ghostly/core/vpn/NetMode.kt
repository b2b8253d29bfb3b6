package app.ghostly.core.vpn

/** The current network mode. */
enum class NetMode { OPEN, WHITELIST, OFFLINE }
