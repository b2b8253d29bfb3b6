package app.ghostly.ui.components

/** The ghost's passing facial expression; NONE is its resting face. */
enum class GhostExpr { NONE, GIGGLE, WINK, SURPRISED }
