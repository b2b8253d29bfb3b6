package app.ghostly.ui.screens

/** Which switch action is offered. */
internal enum class SwitchKind { CONNECT, DISCONNECT, CANCEL, WAIT, RETRY }
