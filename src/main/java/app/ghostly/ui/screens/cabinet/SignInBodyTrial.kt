package app.ghostly.ui.screens.cabinet

import app.ghostly.core.account.Cabinet

/** Starts the trial. */
internal suspend fun signInBodyTrial(cab: Cabinet) { cab.trial() }
