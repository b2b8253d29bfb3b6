package app.ghostly.ui

/** The app window's pages: the account cabinet and the settings. */
enum class Tab { ACCOUNT, SETTINGS }
