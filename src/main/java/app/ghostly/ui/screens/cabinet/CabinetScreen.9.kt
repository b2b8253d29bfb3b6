/*
 * Draws one subscription card for the account cabinet: a header with plan, status chip, date line
 * and time ring, then traffic usage, then the actions the subscription allows. The caller computes
 * the current time, period length, the expiring-soon flag and the ring labels, so the tile only
 * turns them into layout. Platform work goes through the controller: the time-zone offset for
 * dates, opening links, haptics and the cabinet's add-to-app call. Buttons hand off to renewSub,
 * trafficSub and devicesSub together with the onSheet callback, whose argument is one of the
 * CabSheet variants declared at the end.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.GlowBar
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.RingLabel
import app.ghostly.ui.components.RingProgress
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.theme.GhostColors
import kotlinx.coroutines.CoroutineScope

// Body of one subscription tile: title, expiry, usage and action buttons.
@Composable
private fun ColumnScope.subCardTile(
    sub: CabinetSub,
    colors: GhostColors,
    inApp: Boolean,
    controller: GhostlyController,
    botOnline: Boolean,
    state: CabinetState,
    scope: CoroutineScope,
    nowMillis: Long,
    periodDays: Int,
    expiringSoon: Boolean,
    ringLabel: String,
    ringSubLabel: String,
    onSheet: (CabSheet) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank plan name falls back to the fixed app title, so the header is never
                // empty.
                Text(sub.plan.ifBlank { "Ghostly" }, style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(8.dp))
                // Order matters here: an inactive sub shows the bad chip even if expiringSoon is
                // also true, so the warning chip appears only on active subs.
                when {
                    !sub.active -> Chip(tr("Закончилась"), tone = Tone.BAD)
                    expiringSoon -> Chip(tr("Скоро закончится"), tone = Tone.WARN)
                    else -> Chip(tr("Активна"), tone = Tone.ACCENT)
                }
            }
            Spacer(Modifier.height(6.dp))
            val dateLine = when {
                sub.unlimitedTime -> tr("Бессрочно")
                // expiry is in epoch millis and Format.date takes seconds, hence the division by
                // 1000; the same conversion is used for the expired line and the traffic reset
                // date.
                sub.active -> tr("до {0}", Format.date(sub.expiry / 1000L, controller.platform.utcOffsetMinutes()))
                else -> tr("закончилась {0}", Format.date(sub.expiry / 1000L, controller.platform.utcOffsetMinutes()))
            }
            Text(dateLine, color = colors.ink3, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp))
            if (sub.bot || inApp) {
                Spacer(Modifier.height(8.dp))
                // Origin chip + "in app" flag.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    if (sub.bot) Chip(tr("из бота"), tone = Tone.NEUTRAL, icon = Icons.AutoMirrored.Rounded.Send)
                    if (inApp) Chip(tr("в приложении"), tone = Tone.NEUTRAL)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // Ring fill is the days left over the period length, capped at 1. For example, expiry 15
        // days after nowMillis with periodDays 30 gives 15 / 30 = 0.5. A past expiry is clamped to
        // 0 remaining, so the ring is empty rather than negative.
        val progress = if (sub.unlimitedTime) 1f
            else ((sub.expiry - nowMillis).coerceAtLeast(0L).toFloat() / 86_400_000L / periodDays).coerceAtMost(1f)
        // Same status order as the chip: inactive wins over expiringSoon.
        val progressColor = when {
            !sub.active -> colors.bad
            expiringSoon -> colors.warn
            else -> colors.accent
        }
        RingProgress(progress, progressColor, Modifier.size(64.dp), strokeWidth = 4.dp) {
            // For unlimited time the ring shows an infinity mark with no sub-label, and the
            // caller's labels are ignored.
            RingLabel(if (sub.unlimitedTime) "∞" else ringLabel, if (sub.unlimitedTime) null else ringSubLabel, false)
        }
    }

    // Per-pool usage when the sub has limited pools; otherwise fall back to the flat counter below.
    val pools = sub.pools?.takeUnless { it.unlimited }?.all().orEmpty()
    if (pools.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            pools.forEach { (id, p) ->
                val limitBytes = p.limitGb * 1073741824L
                // A zero or negative limit gives an empty bar instead of dividing by zero.
                val ratio = if (limitBytes > 0) (p.used.toFloat() / limitBytes) else 0f
                Column(Modifier.weight(1f)) {
                    Text(
                        p.title + if (p.blocked) tr(" · закончился") else "",
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        tr("{0} из {1} ГБ", Format.bytes(p.used), p.limitGb),
                        color = colors.ink,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, fontFeatureSettings = "tnum"),
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(7.dp))
                    GlowBar(
                        progress = ratio,
                        color = when {
                            // Checks run from most to least severe. A blocked pool or one over 95%
                            // is bad and one over 80% is warn, whatever its id; only below that
                            // does the pool with id "wl" get the accent colour instead of ok. The
                            // 0.9 example above lands on warn.
                            p.blocked || ratio > 0.95f -> colors.bad
                            ratio > 0.8f -> colors.warn
                            id == "wl" -> colors.accent
                            else -> colors.ok
                        },
                        modifier = Modifier.height(4.dp),
                    )
                }
            }
        }
        // Shared reset date for all pools; cycleEnd is in epoch millis.
        sub.pools?.cycleEnd?.takeIf { it > 0 }?.let { end ->
            Spacer(Modifier.height(10.dp))
            Text(
                tr("Трафик обновится {0}", Format.date(end / 1000L, controller.platform.utcOffsetMinutes())),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    } else if (!sub.unlimitedTraffic) {
        Spacer(Modifier.height(16.dp))
        // Same 2^30 byte scaling and zero-limit guard as the per-pool bars, but the bar always
        // uses the accent colour whatever the usage.
        val limitBytes = sub.trafficGb * 1073741824L
        Row(verticalAlignment = Alignment.Top) {
            Text(tr("Трафик"), style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp), modifier = Modifier.weight(1f))
            Text(
                tr("{0} из {1} ГБ", Format.bytes(sub.used), sub.trafficGb),
                color = colors.ink,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp, fontFeatureSettings = "tnum"),
            )
        }
        Spacer(Modifier.height(7.dp))
        GlowBar(
            progress = if (limitBytes > 0) sub.used.toFloat() / limitBytes else 0f,
            color = colors.accent,
            modifier = Modifier.height(4.dp),
        )
    }

    // An active sub not yet in the app: offer a one-tap add. Without a URL there is nothing to import.
    if (!inApp && sub.active && sub.url.isNotBlank()) {
        Spacer(Modifier.height(14.dp))
        SoftButton(
            tr("Добавить в приложение"),
            {
                controller.haptic()
                // Imports the sub through the cabinet; the haptic call comes first so the tap is
                // felt straight away.
                controller.cabinet.addToApp(sub)
            },
            Modifier.fillMaxWidth(),
            leading = Icons.Rounded.Add,
            tint = colors.accent,
        )
    }

    Spacer(Modifier.height(16.dp))
    // When the bot is offline the card shows only a note and a link to the bot chat, built from
    // state.botName with the renew start parameter.
    if (!botOnline) {
        Note(
            tr("Подписка из бота: бот сейчас не отвечает, управлять ею можно в Telegram"),
            leading = Icons.AutoMirrored.Rounded.Send,
        )
        Spacer(Modifier.height(10.dp))
        SoftButton(tr("Открыть бота"), { controller.platform.openUrl("https://t.me/${state.botName}?start=renew") }, Modifier.fillMaxWidth())
        // This early return skips the action row and the remove link, so an offline bot leaves no
        // in-app purchase or removal path on this tile.
        return
    }
    // Action row: Renew takes a wider share than the other buttons.
    // An active sub with unlimited time needs no renewal.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!sub.unlimitedTime || !sub.active) {
            PillButton(tr("Продлить"), { renewSub(controller, onSheet, sub) }, Modifier.weight(1.3f), primary = true)
        }
        // Unlimited traffic: nothing more to buy.
        if (sub.active && !sub.unlimitedTraffic) {
            PillButton(tr("Трафик"), { trafficSub(controller, onSheet, sub) }, Modifier.weight(1f))
        }
        // Extra seats are offered only when the sub already has at least one device and is below
        // the price table's maximum, so a sub at the cap or with zero devices gets no button.
        if (sub.active && sub.devices > 0 && sub.devices < state.prices.devicesMax) {
            PillButton(tr("Места"), { devicesSub(controller, onSheet, sub) }, Modifier.weight(1f))
        }
        // The overflow menu is always present in the action row, even when no other button shows.
        SubMenu(controller, state, sub, onSheet)
    }
    // An expired sub that is not from the bot can be removed from the cabinet.
    if (!sub.active && !sub.bot) {
        Spacer(Modifier.height(10.dp))
        Text(
            tr("Убрать из кабинета"),
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .hoverSound()
                .clickable { removeFromCabinet(scope, controller, sub) }
                .padding(6.dp),
            color = colors.ink3,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Names which bottom sheet to open and carries the subscription it acts on; values of this type
 * are what the onSheet callback receives. Because the interface is sealed, a when over it can list
 * every case without an else branch, and adding a variant makes such a when fail to compile until
 * the new case is handled.
 */
private sealed interface CabSheet {
    data class Renew(val sub: CabinetSub) : CabSheet
    data class Traffic(val sub: CabinetSub) : CabSheet
    data class Devices(val sub: CabinetSub) : CabSheet
}
