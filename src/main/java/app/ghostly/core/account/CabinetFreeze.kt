/*
 * Runs a freeze operation on a subscription and turns the reply, or a CabinetException, into a
 * FreezeResult; only operations other than "status" trigger haptics and refresh state.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr

/**
 * Заморозка подписки; op = "status" только запрашивает состояние.
 */
suspend fun Cabinet.freezeCall(op: String, api: CabinetApi, subId: String): FreezeResult {
    // "status" ничего не меняет: без отклика, обновления подписки и перезагрузки кабинета
    val wouldMutate = op != "status"
    return try {
        val answer = api.decode(
            FreezeAnswer.serializer(),
            api.post("/sub/$subId/freeze", jsonOf("op" to op), !wouldMutate, true),
        )
        val state = answer.freeze
            ?: return FreezeResult.Refused(tr("Сервер не ответил — попробуйте ещё раз"), null)
        // The cabinet reloads only when its UI is already Ready.
        if (wouldMutate) { haptic(Haptic.SUCCESS); refreshSub(subId); if (_ui.value is CabinetUi.Ready) reload() }
        FreezeResult.Done(state, answer.message)
    } catch (e: CabinetException) {
        if (wouldMutate) haptic(Haptic.ERROR)
        Freeze.refused(e)
    }
}
