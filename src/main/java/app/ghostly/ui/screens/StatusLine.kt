package app.ghostly.ui.screens

/** The status pill's single line. */
internal enum class StatusLine { SINGING, CONNECTED, FAILED, CONNECTING, DISCONNECTING, IDLE }
