/*
 * Renders one subscription card in the account cabinet: a title and status badge, a device and
 * traffic summary, a tappable plate of active devices, and action buttons that depend on whether
 * the subscription is ACTIVE. The card opens sheets by writing a CabSheet value into the shared
 * cabSheetState, and the helper functions above it do that after a haptic tap. An inactive card
 * instead offers an external renewal link and then shows a waiting hint. Status derives the badge
 * text and colour from the status, days and expire fields together, checked against the
 * controller's server time, and also decides whether opening the tab refreshes the cabinet fully
 * or not.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.pressScale
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.withDarkTextShadow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fires haptic feedback first, then asks the caller to open the renewal sheet for this
 * subscription's id; the Gb and MoreDevices helpers below follow the same order.
 */
private fun subCardRenew(controller: GhostlyController, function: (CabSheet) -> Unit, sub: CabinetSub) {
    controller.haptic()
    function(CabSheet.Renew(sub.id))
}

private fun subCardGb(controller: GhostlyController, function: (CabSheet) -> Unit, sub: CabinetSub) {
    controller.haptic()
    function(CabSheet.Gb(sub.id))
}

private fun subCardMoreDevices(controller: GhostlyController, function: (CabSheet) -> Unit, sub: CabinetSub) {
    controller.haptic()
    function(CabSheet.MoreDevices(sub.id))
}

/**
 * Starts a cabinet refresh in the given scope and returns at once; the sub argument is not used in
 * the call.
 */
private fun subCardSync(scope: CoroutineScope, controller: GhostlyController, sub: CabinetSub) {
    scope.launch {
        controller.cabRefresh()
    }
}

// Без хаптика: плашка устройств открывает лист сразу.
private fun subCardDevices(function: (CabSheet) -> Unit, sub: CabinetSub) {
    function(CabSheet.Devices(sub.id))
}

/**
 * Builds the card for one subscription; every sheet action goes through onSheet, so cabSheetState
 * holds at most one open sheet at a time.
 */
@Composable
private fun SubCard(
    controller: GhostlyController,
    navController: NavController,
    sub: CabinetSub,
    cabSheetState: MutableState<CabSheet?>,
    cabQrState: MutableState<String?>,
) {
    val onSheet: (CabSheet) -> Unit = { cabSheetState.value = it }
    fun renew() { subCardRenew(controller, onSheet, sub) }
    fun addGb() { subCardGb(controller, onSheet, sub) }
    fun moreDevices() { subCardMoreDevices(controller, onSheet, sub) }
    // Each press of Обновить launches the refresh in a fresh Main-dispatcher scope built here.
    fun action() { subCardSync(CoroutineScope(kotlinx.coroutines.Dispatchers.Main), controller, sub) }
    fun openDevices() { subCardDevices(onSheet, sub) }
    // Once set to true, renewing disables the renewal button and keeps the hint and spinner
    // visible; nothing in this card sets it back.
    var renewing by remember { mutableStateOf(false) }
    val colors = Ghost.colors
    // Badge text and colour as a pair: first is the label, second is the colour, also used at 40%
    // alpha for the badge outline.
    val info = Status.info(controller, sub)
    // Only the exact string ACTIVE counts; any other status, including a different letter case,
    // shows the single renewal button instead of the three pill actions.
    val active = sub.status == "ACTIVE"
    TilePress(
        shadow = 10.dp,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
    ) {
        Column {
            Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        sub.title.ifBlank { "Подписка" },
                        color = colors.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (sub.expire.isNotBlank()) {
                        Text("Истекает ${sub.expire}", color = colors.muted, fontSize = 13.sp)
                    }
                }
                Box(
                    Modifier.border(1.dp, info.second.copy(0.4f), CircleShape)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(info.first, color = info.second, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            MetaLine(sub)
            // The plate can open the devices sheet only for active subscriptions, because active
            // is passed as manageable.
            DevicesPlate(controller, sub, active) { openDevices() }
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
            when {
                active -> Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    PillButton("Продлить", { renew() }, Modifier.weight(1f), primary = true)
                    Spacer(Modifier.width(8.dp))
                    PillButton("Трафик", { addGb() }, Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    PillButton("Устройства", { moreDevices() }, Modifier.weight(1f))
                }
                else -> Column(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The second tap is ignored both through enabled and through the early return,
                    // so the URL is launched at most once per composition.
                    HeroButton("Продлите подписку", modifier = Modifier.fillMaxWidth(), height = 46, enabled = !renewing) {
                        if (renewing) return@HeroButton
                        // The link is configLink when it is not blank, otherwise the cabinet front
                        // value; if both are missing no URL opens, but renewing still becomes
                        // true.
                        controller.haptic(); renewing = true
                        (sub.configLink.ifBlank { null } ?: controller.cabinet.front)?.let { link ->
                            controller.launchUrl(withRef(link, controller.cabinet.user?.referralCode))
                        }
                    }
                    if (renewing) {
                        Spacer(Modifier.height(8.dp))
                        CircularProgressIndicator(color = colors.accent, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        Text(
                            "Откройте ссылку в браузере, на сайте можно оплатить",
                            color = colors.muted, fontSize = 11.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
            // Shown for every status, so an inactive subscription can still be refreshed after
            // paying on the website.
            PillButton("Обновить", { action() }, Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }
}

/**
 * Each variant names a sheet and the subscription id it acts on; Removing also carries the
 * hardware id and display name of a device.
 */
private sealed class CabSheet {
    data class Renew(val subId: String) : CabSheet()
    data class Devices(val subId: String) : CabSheet()
    data class Gb(val subId: String) : CabSheet()
    data class Removing(val hwId: String, val subId: String, val name: String) : CabSheet()
    data class MoreDevices(val subId: String) : CabSheet()
    data class AddPaid(val subId: String) : CabSheet()
}

/**
 * A rounded one-line button: primary is filled with the accent colour and bold text with a shadow,
 * otherwise it is outlined with faint white and uses ink-coloured text.
 */
@Composable
private fun PillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, primary: Boolean = false) {
    val colors = Ghost.colors
    // The same interaction source feeds both pressScale and clickable, so the 0.96 shrink follows
    // the real presses.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier
            .height(42.dp)
            .pressScale(interaction, 0.96f)
            .clip(CircleShape)
            .then(if (primary) Modifier.background(colors.accent) else Modifier.border(1.dp, Color.White.copy(0.12f), CircleShape))
            // Ghost-овый стиль клика: звук кнопки, а не голый ripple.
            .hoverSound()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        val style = MaterialTheme.typography.labelLarge.copy(
            fontSize = 14.sp, fontWeight = if (primary) FontWeight.Bold else FontWeight.SemiBold,
        )
        // Long labels are cut with an ellipsis on one line rather than wrapping, which keeps the
        // 42 dp height fixed.
        Text(
            text, color = if (primary) colors.accentInk else colors.ink,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            style = if (primary) style.withDarkTextShadow() else style,
        )
    }
}

/**
 * Writes a muted summary line such as "Устройства 2/3  •  <traffic>", or nothing when neither part
 * is present.
 */
@Composable
private fun MetaLine(sub: CabinetSub) {
    val colors = Ghost.colors
    val parts = buildList {
        val lim = sub.devLimit
        val n = sub.hw.count { it.active }
        // Example: devLimit 3 with two active devices gives "Устройства 2/3"; a null or zero limit
        // with two active gives "Устройства 2"; no limit and no active devices adds no part.
        if (lim != null && lim > 0) add("Устройства $n/$lim") else if (n > 0) add("Устройства $n")
        Fmt.traffic(sub)?.let { add(it) }
    }
    // With no device part and a null traffic string, the whole Text and its top padding are
    // skipped.
    if (parts.isEmpty()) return
    Text(
        parts.joinToString("  •  "), color = colors.muted, fontSize = 12.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** Иконка под ОС устройства. Убираем из имени ссылки и лишние пробелы, и если в остатке
 *  есть слово Android, рисуем [AndroidIcon]. Всё остальное остаётся на маппинге
 *  [Fmt.deviceVisual]. */
@Composable
private fun AndroidOrVisual(
    name: String,
    platform: String?,
    tint: Color,
    sizeDp: Int,
    padLeftDp: Int,
) {
    // Example: "Pixel android" still contains android after cleanup and gets AndroidIcon; "Pixel
    // 8" falls through to the Fmt.deviceVisual icon for its name and platform.
    val hasAndroid = name
        .replace(Regex("""(?i)plux|https?://\S+"""), " ")
        .replace(Regex("\\s+"), " ")
        .contains("android", ignoreCase = true)
    if (hasAndroid) {
        AndroidIcon(tint = tint, size = sizeDp.dp, modifier = Modifier.padding(end = padLeftDp.dp).size(sizeDp.dp))
    } else {
        Icon(
            Fmt.deviceVisual(name, platform).icon, null,
            modifier = Modifier.padding(end = padLeftDp.dp).size(sizeDp.dp), tint = tint,
        )
    }
}

/** Плашка активных устройств подписки. Нажимается только при [manageable]. */
@Composable
private fun DevicesPlate(
    controller: GhostlyController,
    sub: CabinetSub,
    manageable: Boolean,
    onOpen: () -> Unit,
) {
    val colors = Ghost.colors
    // Своё устройство наверху, остальные в исходном порядке.
    val me = controller.cabinet.deviceId
    // Only active devices are listed, and sortedBy is stable, so after the current device the rest
    // keep their order from sub.hw.
    val list = sub.hw.filter { it.active }.sortedBy { if (it.id == me) 0 else 1 }
    Tile(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        6.dp,
        if (manageable) onOpen else null,
    ) {
        // The count matches the filtered list, so inactive devices in sub.hw are not counted.
        Text("${list.size} устройств", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(6.dp))
        // A device is marked as this device only when its id is non-blank and equals the cabinet
        // deviceId, so blank ids never match.
        list.forEach { dv ->
            val isMine = dv.id.isNotBlank() && dv.id == me
            // Тап по устройству раскрывает под ним строку действий.
            var devOpen by remember { mutableStateOf(false) }
            Row(Modifier) {
                // Devices with a blank id get no click handler, so they never expand.
                Row(
                    Modifier
                        .hoverSound()
                        .then(if (dv.id.isNotBlank()) Modifier.clickable { devOpen = !devOpen } else Modifier)
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AndroidOrVisual(dv.name, dv.platform, colors.accent, 14, 6)
                    // Заданное пользователем имя сверху, исходное имя под ним.
                    if (!dv.remarkName.isNullOrBlank()) {
                        Text(
                            dv.remarkName, color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            dv.name, color = colors.muted, fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        Text(
                            dv.name, color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (isMine) {
                        Spacer(Modifier.width(6.dp))
                        Text("это устройство", color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (dv.flag.isNotBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text(dv.flag, fontSize = 13.sp)
                    }
                }
                // The expanded row needs both the toggle and a non-blank id; its label is
                // Открепить when the device reports a platform, otherwise Сменить сервер.
                if (devOpen && dv.id.isNotBlank()) {
                    Row(
                        Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (dv.platform != null) "Открепить" else "Сменить сервер",
                            color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            Icons.Filled.DevicesOther, null,
                            modifier = Modifier.size(14.dp), tint = colors.muted,
                        )
                    }
                }
            }
        }
    }
}

/** Метка и цвет статуса подписки: учитывается не только status из бэка,
 *  но и фактический срок expire. */
private object Status {
    /**
     * The first matching case wins, and a null result falls back to the green Активна label.
     */
    @Composable
    fun info(
        controller: GhostlyController,
        sub: CabinetSub,
    ): Pair<String, Color> {
        // Server time, not the phone clock, is the reference for every expiry comparison below.
        val now = controller.cabinet.serverNowMillis
        val expiry = Fmt.expiryMillis(sub.expire)
        return when {
            // Any non-ACTIVE status is shown lowercased in amber, for example EXPIRED becomes
            // expired.
            sub.status != "ACTIVE" -> sub.status.lowercase() to Color(0xFFF59E0B)
            // When neither days nor a parsable expire is known, the label is the lowercased status
            // in green, not Активна.
            sub.days == null && expiry == null -> sub.status.lowercase() to Color(0xFF22C55E)
            // A known days value of zero or less wins over any expiry timestamp.
            sub.days != null && sub.days <= 0 -> "Истекла" to Ghost.colors.danger
            // ACTIVE без days, а до expire меньше суток: показываем «Обновление», а не «Истекла».
            sub.status == "ACTIVE" && sub.days == null && expiry != null && expiry <= now + 86_400_000L ->
                "Обновление" to Color(0xFFF59E0B)
            // Also shows Обновление when days is null and the l.v of TimeLeft.rawUntil for the
            // expire string and server time is zero.
            sub.status == "ACTIVE" && sub.days == null && expiry != null &&
                TimeLeft.rawUntil(sub.expire, now)?.l?.v == 0 -> "Обновление" to Color(0xFFF59E0B)
            // По остатку до expire, а не по days.
            expiry != null && expiry <= now + 5 * 86_400_000L -> "Истекает" to Color(0xFFF59E0B)
            else -> null
        } ?: "Активна" to Color(0xFF22C55E)
    }

    /**
     * Returns at once while bootHidden is set; otherwise a cabinet with no loaded user gets a full
     * cabRefresh, and a loaded one only cabTabOpen.
     */
    fun onTabOpen(controller: GhostlyController) {
        if (controller.bootHidden) return
        val cab = controller.cabinet
        if (cab.user == null) controller.cabRefresh()
        else controller.cabTabOpen()
    }

}
