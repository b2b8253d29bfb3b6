/*
 * Lists the cabinet's modal sheets; sheets that act on one subscription carry its id, the rest
 * carry nothing.
 */
package app.ghostly.ui.screens.cabinet

/** Which modal the cabinet is showing, and the subscription it acts on. */
internal sealed interface CabSheet {
    /**
     * Renew alone accepts a null id; every other subscription sheet requires one.
     */
    data class Renew(val subId: String?) : CabSheet
    data class Transfer(val subId: String) : CabSheet
    data object ClaimTransfer : CabSheet
    data object Password : CabSheet
    data object Register : CabSheet
    data object Topup : CabSheet
    data object Sessions : CabSheet
    data class Devices(val subId: String) : CabSheet
    data object History : CabSheet
    data class Gb(val subId: String) : CabSheet
    data class MoreDevices(val subId: String) : CabSheet
}
