/*
 * Renders the settings block for extra local proxies: the selection and bulk-action card, one
 * editable card per proxy, and an add button. Proxies come from controller.settings and servers
 * from controller.extraProxyServers(), which is recomputed whenever controller.profiles changes.
 * Every edit goes back through controller methods, so the screen itself keeps only the selection,
 * the dropdown open flags and the search text. One ProxySelection state is shared by the bulk
 * actions, each card's checkbox and a Ctrl/Shift pointer handler, and is trimmed to the live ids
 * whenever the proxy list changes. ExtraProxyCard edits one proxy through transforms passed to
 * updateExtraProxy, and ServerPicker is the searchable server dropdown used both per card and for
 * bulk rebinding.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.model.CoreType
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.ExtraProxyType
import app.ghostly.core.model.Server
import app.ghostly.core.model.address
import app.ghostly.i18n.tr
import app.ghostly.ui.countryFlag
import app.ghostly.ui.countryName
import app.ghostly.ui.matchesQuery
import app.ghostly.ui.title
import app.ghostly.ui.components.FlagIcon
import app.ghostly.ui.components.GhostSwitch
import app.ghostly.ui.components.GlassCard
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.SectionTitle
import app.ghostly.ui.components.Segmented
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.ToggleRow
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.theme.Ghost

/**
 * Extra local proxies, each with its own port and its own server, running alongside the main connection.
 */
@Composable
fun ExtraProxiesSection(controller: GhostlyController, host: String) {
    val data by controller.settings.collectAsState()
    val profiles by controller.profiles.collectAsState()
    val c = Ghost.colors
    // Keyed on profiles, so the server list is rebuilt only when the profiles flow emits a new
    // value, not on every settings change or recomposition.
    val servers = remember(profiles) { controller.extraProxyServers() }
    // Held in a MutableState rather than a delegated var because lambdas and the pointer handler
    // below read and replace selection.value at event time, so they always see the latest
    // selection.
    val selection = remember { mutableStateOf(ProxySelection()) }
    val window = LocalWindowInfo.current

    // Drop selected entries that no longer exist (were deleted) — otherwise stale ids linger in state.
    val liveIds = data.extraProxies.map { it.id }
    // The effect restarts whenever the id list differs by value, which includes reordering as well
    // as adding and deleting.
    LaunchedEffect(liveIds) { selection.value = selection.value.retain(liveIds) }

    SectionTitle(tr("Дополнительные прокси"))
    Text(
        tr("Сколько угодно своих прокси: у каждого свой порт и свой сервер. Работают одновременно с основным подключением — ") +
            tr("например, одни программы в Proxifier идут через Германию, другие через Нидерланды. Автосмена сервера их не трогает."),
        modifier = Modifier.padding(6.dp, 0.dp, 6.dp, 10.dp),
        style = MaterialTheme.typography.bodySmall,
    )

    // Extra proxies run on the Xray core; on another core, warn rather than hide.
    if (data.core != CoreType.XRAY) {
        Text(
            tr("Сейчас выбрано ядро Mihomo — дополнительные прокси работают на ядре Xray и поднимутся, когда вернёшься на него."),
            modifier = Modifier.padding(6.dp, 0.dp, 6.dp, 10.dp),
            color = c.warn, style = MaterialTheme.typography.bodySmall,
        )
    }

    // Ports already used by the main SOCKS and HTTP listeners; an extra proxy on either of them
    // counts as a clash below.
    val busy = setOf(data.socksPort, data.httpPort)
    if (data.extraProxies.isNotEmpty()) {
        GlassCard(Modifier.fillMaxWidth(), padding = 14.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The count is read from the selection state, so it updates as soon as any
                // checkbox, Ctrl/Shift press or bulk button replaces that state.
                Text(tr("Выбрано: {0}", selection.value.ids.size), style = MaterialTheme.typography.labelLarge)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Puts every live id into the set and passes the first id as the second
                    // argument, which is null when there are no proxies.
                    SoftButton(tr("Выбрать все"), { selection.value = ProxySelection(liveIds.toSet(), liveIds.firstOrNull()) }, Modifier.weight(1f))
                    SoftButton(tr("Снять выделение"), { selection.value = ProxySelection() }, Modifier.weight(1f))
                }
                // The Ctrl and Shift hint is shown only on desktop, where the card pointer handler
                // can receive those keyboard modifiers.
                if (controller.platform.isDesktop) {
                    Text(tr("Ctrl — выбрать несколько, Shift — диапазон"), color = c.ink3, style = MaterialTheme.typography.bodySmall)
                }
                // Bulk actions for the selected proxies: change country or server, enable or disable, copy addresses.
                if (selection.value.ids.isNotEmpty()) {
                    // This flag is created inside the branch, so it is dropped and starts closed
                    // again once the selection empties and the bulk row leaves composition.
                    var open by remember { mutableStateOf(false) }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Change country — one entry per flag among the servers
                        Box(Modifier.weight(1f)) {
                            SoftButton(tr("Сменить страну"), { open = true }, Modifier.fillMaxWidth())
                            DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.heightIn(max = 360.dp)) {
                                // Servers without a flag add no entry, and repeated flags collapse
                                // to a single item in first-seen order, so three German servers
                                // and one Dutch server give two entries.
                                servers.mapNotNull { countryFlag(it) }.distinct().forEach { flag ->
                                    DropdownMenuItem(
                                        text = { Text(countryName(flag)) },
                                        onClick = { open = false; controller.bindExtraProxyCountry(selection.value.ids, flag) },
                                        leadingIcon = { FlagIcon(flag, 14.dp) },
                                    )
                                }
                            }
                        }
                        // Passing null as the server and the label as the lost name makes the
                        // picker show that label in the muted colour with no checkmark in the
                        // list; the chosen server id is bound to every selected proxy.
                        ServerPicker(null, tr("Сменить сервер"), servers, Modifier.weight(1f)) { s ->
                            controller.bindExtraProxies(selection.value.ids, s.id)
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons pass the whole selected id set in a single call instead of
                        // toggling each card.
                        SoftButton(tr("Включить"), { controller.enableExtraProxies(selection.value.ids, true) }, Modifier.weight(1f))
                        SoftButton(tr("Выключить"), { controller.enableExtraProxies(selection.value.ids, false) }, Modifier.weight(1f))
                    }
                    // Copies one address per line in settings order, not selection order; ids
                    // still in the selection but no longer in settings are skipped by the filter.
                    SoftButton(tr("Скопировать адреса"), {
                        controller.platform.copyToClipboard(
                            data.extraProxies.filter { selection.value.ids.contains(it.id) }
                                .joinToString("\n") { it.address(host) }
                        )
                        controller.toast(tr("Скопировано"))
                    }, Modifier.fillMaxWidth())
                }
            }
        }
        Spacer(Modifier.height(14.dp))
    }

    // One card per extra proxy, keyed by id.
    data.extraProxies.forEach { proxy ->
        key(proxy.id) {
            // A disabled proxy is never flagged. Example: with socksPort 1080, an enabled proxy on
            // 1080 clashes; two enabled proxies both on 2080 are each flagged, because each finds
            // the other with a different id.
            val clash = proxy.enabled && (proxy.port in busy || data.extraProxies.any { it.enabled && it.id != proxy.id && it.port == proxy.port })
            val selected = selection.value.ids.contains(proxy.id)
            // The checkbox path calls click with ctrl set and shift cleared, so a plain checkbox
            // tap behaves like a Ctrl toggle; a tap with Ctrl or Shift held is skipped here, as the
            // card's press handler already applied it. Picking a server on a card binds whatever
            // ids serverTargets returns for this card.
            ExtraProxyCard(
                proxy = proxy,
                controller = controller,
                servers = servers,
                host = host,
                portConflict = clash,
                selected = selected,
                onSelect = { if (!window.keyboardModifiers.isCtrlPressed && !window.keyboardModifiers.isShiftPressed) selection.value = selection.value.click(proxy.id, liveIds, true, false) },
                onPickServer = { server -> controller.bindExtraProxies(selection.value.serverTargets(proxy.id), server.id) },
                modifier = Modifier.pointerInput(liveIds) {
                    // pointerInput is keyed on liveIds, so the coroutine restarts with the fresh
                    // id list whenever proxies are added, removed or reordered.
                    awaitPointerEventScope {
                        // Ctrl/Shift + press on a card changes the selection
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only presses are checked; moves and releases are skipped, so a held
                            // modifier key does not change the selection again while dragging.
                            if (event.type != PointerEventType.Press) continue
                            val mods = event.keyboardModifiers
                            // The event is read without consuming it, so plain presses still reach
                            // the card's own controls and Ctrl/Shift presses reach them as well.
                            if (mods.isCtrlPressed || mods.isShiftPressed) {
                                selection.value = selection.value.click(proxy.id, liveIds, mods.isCtrlPressed, mods.isShiftPressed)
                            }
                        }
                    }
                },
            )
            Spacer(Modifier.height(10.dp))
        }
    }

    // Adding is refused while the server list is empty, because a new proxy would have nothing to
    // bind to; a toast explains this instead.
    GlassCard(Modifier.fillMaxWidth(), padding = 14.dp, onClick = {
        controller.haptic()
        // A proxy without a server won't start; without a subscription there's nothing to pick — explain, don't add junk
        if (servers.isEmpty()) controller.toast(tr("Сначала добавь подписку — прокси нужен сервер"))
        else controller.addExtraProxy()
    }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Add, null, Modifier.size(20.dp), c.accent)
            Spacer(Modifier.width(10.dp))
            Text(tr("Добавить прокси"), style = MaterialTheme.typography.titleSmall)
        }
    }
}

/**
 * Edits a single proxy. Each field change passes a copy-based transform to
 * controller.updateExtraProxy with this proxy's id, while selection, server choice and port-clash
 * status come from the parent.
 */
@Composable
private fun ExtraProxyCard(
    proxy: ExtraProxy, controller: GhostlyController, servers: List<Server>,
    host: String, portConflict: Boolean, selected: Boolean,
    onSelect: () -> Unit, onPickServer: (Server) -> Unit, modifier: Modifier,
) {
    val c = Ghost.colors
    // Remembered on controller and proxy, so a new callback is built whenever the proxy value
    // changes; it forwards a transform of the proxy instead of a finished value.
    val update: ((ExtraProxy) -> ExtraProxy) -> Unit = remember(controller, proxy) { { f -> controller.updateExtraProxy(proxy.id, f) } }
    // Resolved on every recomposition; a null result drives both the red warning below and the
    // lost-name label in the picker.
    val server = controller.extraProxyServer(proxy)
    GlassCard(
        modifier = modifier.fillMaxWidth().then(
            if (selected) Modifier.border(1.dp, c.accent, RoundedCornerShape(Radius.card)) else Modifier
        ),
        padding = 12.dp,
    ) {
        // Header: selector · server picker · enabled · delete
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new checked value is ignored; the parent's click logic decides what the
            // selection becomes.
            Checkbox(checked = selected, onCheckedChange = { onSelect() })
            // The picker shows the stored server name when the server is gone, and the haptic
            // fires before the parent callback rebinds the selected targets.
            ServerPicker(server, proxy.serverName, servers, Modifier.weight(1f)) { picked -> controller.haptic(); onPickServer(picked) }
            Spacer(Modifier.width(10.dp))
            // Toggle region: a rounded clickable chip around the switch.
            val chip = Modifier.clip(RoundedCornerShape(14.dp)).hoverSound()
            // The toggle flips whatever enabled value the transform receives instead of the one
            // captured at composition; the switch itself only displays proxy.enabled.
            Box(chip.clickable { controller.haptic(); update { it.copy(enabled = !it.enabled) } }.padding(4.dp),
                contentAlignment = Alignment.TopStart) { GhostSwitch(proxy.enabled) }
            Spacer(Modifier.width(4.dp))
            // Removes the proxy at once through the controller; the parent's LaunchedEffect then
            // drops its id from the selection.
            IconBubble(Icons.Rounded.Delete, { controller.haptic(); controller.removeExtraProxy(proxy.id) },
                size = 36.dp, color = c.bad)
        }

        // Server missing from the subscription: say so, with the stored name if there is one
        if (server == null) {
            // Two cases: no stored name means the proxy was never bound, while a stored name means
            // a server it was bound to has disappeared from the subscription.
            Text(
                if (proxy.serverName == null) tr("Выбери сервер — без него прокси не поднимется")
                else tr("Сервера «{0}» больше нет в подписке — выбери другой", proxy.serverName),
                modifier = Modifier.padding(6.dp, 6.dp, 6.dp, 0.dp),
                color = c.bad, style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(10.dp))

        // Type + port
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each ExtraProxyType entry becomes a segment labelled by its title, and choosing one
            // replaces only the type field.
            Segmented(ExtraProxyType.entries.map { it to it.title }, proxy.type,
                { t -> update { it.copy(type = t) } }, Modifier.weight(1f))
            // Every value reported by PortField goes straight into the proxy, so the clash check
            // in the parent re-runs after each edit.
            PortField(tr("Порт"), proxy.port, Modifier.weight(1f)) { value -> update { it.copy(port = value) } }
        }
        // The parent computes this flag; the card only shows the warning and greys out the
        // address.
        if (portConflict) {
            Text(
                tr("Этот порт уже занят другим прокси Ghostly — поставь другой, иначе этот не поднимется"),
                modifier = Modifier.padding(6.dp, 6.dp, 6.dp, 0.dp),
                color = c.bad, style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(4.dp))
        // The subtitle appears only while auth is off, as a reminder that the proxy currently
        // accepts connections without credentials.
        ToggleRow(tr("Логин и пароль"), if (proxy.auth) null else tr("Сейчас прокси открыт без пароля"), proxy.auth, Icons.Rounded.Lock) { v -> update { it.copy(auth = v) } }
        if (proxy.auth) {
            CredentialField(tr("Логин"), proxy.user, controller) { value -> update { it.copy(user = value) } }
            Spacer(Modifier.height(8.dp))
            CredentialField(tr("Пароль"), proxy.pass, controller, secret = true) { value -> update { it.copy(pass = value) } }
        }

        // Address to copy
        Spacer(Modifier.height(10.dp))
        // The clipboard receives this two-argument form, while the visible text below calls
        // address with an extra true argument.
        val plainAddress = proxy.address(host)
        val copyPlate = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.Black.copy(alpha = 0.22f)).border(1.dp, c.line, RoundedCornerShape(14.dp)).hoverSound()
        // Clicking anywhere on the plate copies the address, gives haptic feedback and confirms
        // with a toast.
        Row(copyPlate.clickable { controller.haptic(); controller.platform.copyToClipboard(plainAddress); controller.toast(tr("Адрес прокси скопирован")) }.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The address is drawn in full ink colour only when proxy.ready is true and there is
            // no port clash; otherwise it uses the muted ink3 colour.
            Text(proxy.address(host, true), Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium.copy(color = if (proxy.ready && !portConflict) c.ink else c.ink3, fontFamily = FontFamily.Monospace),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Rounded.ContentCopy, null, Modifier.size(16.dp), c.ink3)
        }
    }
}

/** Dropdown to pick an upstream from the subscription. */
@Composable
private fun ServerPicker(
    server: Server?, lostName: String?, servers: List<Server>, modifier: Modifier, onPick: (Server) -> Unit,
) {
    val c = Ghost.colors
    var open by remember { mutableStateOf(false) }
    // The query is remembered alongside open, so the filter text stays in place the next time the
    // menu opens.
    var query by remember { mutableStateOf("") }
    Box(modifier) {
        val plate = Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(Radius.tile)).background(c.surface3).border(1.dp, c.hairline, RoundedCornerShape(Radius.tile)).hoverSound()
        Row(plate.clickable { open = true }.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Null when no server is resolved, which sends the icon to the globe fallback and the
            // label to the lost name or the prompt.
            val named = server?.let { title(it) }
            named?.flag?.let { FlagIcon(it, 14.dp) } ?: Icon(Icons.Rounded.Public, null, Modifier.size(16.dp), c.ink3)
            Spacer(Modifier.width(10.dp))
            // A lost server — by the name it stored; an unbound one — an explicit prompt
            Text(
                named?.let { listOfNotNull(it.title, it.subtitle).joinToString(" · ") } ?: (lostName ?: tr("Выбрать сервер")),
                Modifier.weight(1f), color = if (server != null) c.ink else c.ink3, style = MaterialTheme.typography.titleSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.Rounded.ExpandMore, null, Modifier.size(18.dp), c.ink3)
        }
        // The menu is capped at 420 dp high, so long server lists scroll inside it.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.heightIn(max = 420.dp)) {
            // Search field filtering the servers below
            OutlinedTextField(
                value = query, onValueChange = { query = it }, singleLine = true,
                modifier = Modifier.padding(horizontal = 8.dp),
                placeholder = { Text(tr("Поиск")) },
            )
            // The list is filtered on each recomposition from the current query; an empty result
            // leaves only the search field visible.
            servers.filter { matchesQuery(it, query) }.forEach { s ->
                // One line per server: flag · title · subtitle, ellipsized when too long
                val named = title(s)
                // Picking an item closes the menu before calling onPick; the checkmark is shown
                // only on the row whose id matches the bound server, so with a null server no row
                // is checked.
                DropdownMenuItem(
                    text = { Text(listOfNotNull(named.title, named.subtitle).joinToString(" · "), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    onClick = { open = false; onPick(s) },
                    leadingIcon = {
                        named.flag?.let { FlagIcon(it, 13.dp) } ?: Icon(Icons.Rounded.Public, null, Modifier.size(16.dp))
                    },
                    trailingIcon = {
                        if (s.id == server?.id) Icon(Icons.Rounded.CheckCircle, null, tint = c.accent)
                    },
                )
            }
        }
    }
}
