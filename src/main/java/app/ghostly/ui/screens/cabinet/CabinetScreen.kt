/*
 * Shows the subscriber cabinet by collecting the cabinet's ui and intent flows and rendering each
 * ui state, with a payment banner drawn on top. One shared sheet state holds the open sheet. It is
 * written by the intent effect, by the per-state content and by the sheet host, so a new value
 * always replaces the open sheet.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddLink
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DesktopWindows
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Account
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.CabinetUi
import app.ghostly.core.account.Device
import app.ghostly.core.account.HistoryItem
import app.ghostly.core.account.Order
import app.ghostly.core.account.Outcome
import app.ghostly.core.account.PaymentWait
import app.ghostly.core.account.Referral
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.Tab
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.AmbientMotion
import app.ghostly.ui.components.BlockTitle
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.GhostMark
import app.ghostly.ui.components.GlowBar
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.RingLabel
import app.ghostly.ui.components.RingProgress
import app.ghostly.ui.components.RollingText
import app.ghostly.ui.components.Segmented
import app.ghostly.ui.components.SettingRow
import app.ghostly.ui.components.Skeleton
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Spinner
import app.ghostly.ui.components.Tile
import app.ghostly.ui.components.ToggleRow
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.appear
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.nightGhost
import app.ghostly.ui.components.pressScale
import app.ghostly.ui.components.ringLeft
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.GhostColors
import app.ghostly.ui.theme.withDarkTextShadow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Subscriber cabinet over the controller. The surface swaps without enter/exit transitions
 * while the hosting content animates its size to the new state. A pending intent is consumed
 * once the cabinet is neither loading nor idle.
 */
@Composable
fun CabinetScreen(
    controller: GhostlyController,
    contentPadding: PaddingValues,
    wide: Boolean = false,
    onClose: (() -> Unit)? = null,
) {
    val cabinet = controller.cabinet
    val ui by cabinet.ui.collectAsState()
    val intent by cabinet.intent.collectAsState()
    val sheet = remember { mutableStateOf<CabSheet?>(null) }
    // Keyed on Unit, so open runs once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { cabinet.open() }
    // Notify the cabinet whenever the app becomes visible again.
    val visible by AmbientMotion.visible.collectAsState()
    // Keyed on visible, so it reruns on each change. It also fires on first composition if the app
    // is already visible.
    LaunchedEffect(visible) { if (visible) cabinet.onReturn() }

    // Consume a pending intent once the cabinet is neither loading nor idle.
    LaunchedEffect(intent, ui) {
        // The effect restarts whenever intent or ui changes, so an intent that arrives while
        // loading is handled once a later ui state lands.
        val pending = intent ?: return@LaunchedEffect
        val current = ui
        val state = (current as? CabinetUi.Ready)?.state
        // The intent is left pending until this check passes.
        if (current is CabinetUi.Loading || current is CabinetUi.Idle) return@LaunchedEffect
        cabinet.consumeIntent()
        // Without a Ready state, entry is null: "gb" then yields no sheet, while "renew" still
        // opens Renew(null).
        val entry = state?.let { pickSub(it, pending.subId, controller) }
        // An unknown section sets null and closes any open sheet.
        sheet.value = when (pending.section) {
            "gb" -> entry?.let { CabSheet.Gb(it.id) }
            "devices" -> entry?.let { CabSheet.Devices(it.id) }
            "topup" -> state?.let { CabSheet.Topup }
            "renew" -> CabSheet.Renew(entry?.id)
            else -> null
        }
    }

    // The payment banner overlays every state.
    Box(Modifier.fillMaxSize()) {
    // Keying by class means a Ready-to-Ready update recomposes in place; only a state-type change
    // swaps content.
    AnimatedContent(
        targetState = ui,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = { (EnterTransition.None togetherWith ExitTransition.None)
            .using(SizeTransform(clip = false)) },
        contentKey = { it::class },
    ) { state -> cabinetContent(contentPadding, cabinet, controller, wide, onClose, sheet, this, state) }
    // Declared after the content inside the Box, so it draws above it.
    PaymentBanner(
        controller = controller,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(contentPadding.bottomOnly())
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
    }

    // The single sheet host: only one sheet is shown at a time.
    sheet.value?.let { s ->
        CabinetSheetHost(
            controller = controller,
            sheet = s,
            wide = wide,
            onSheetChange = { sheet.value = it },
            onDismiss = { sheet.value = null },
        )
    }
}

/**
 * Keeps only the bottom inset so the banner clears bottom bars without top or side padding.
 */
private fun PaddingValues.bottomOnly(): PaddingValues =
    PaddingValues(bottom = calculateBottomPadding())

/*
 * Draws the header row and the error state of the account cabinet screen with Compose. Header
 * reads the controller's cabinet busy flow and the current CabinetUi. From these it picks the
 * account line and decides whether a refresh control or a bare spinner is shown. ErrorState shows
 * a centered message with a retry button that hands control back through its callback.
 */

/*
 * Header row: the title, the account line, the refresh control with its busy
 * spinner, and the decorative ghost scene.
 */
@Composable
private fun Header(controller: GhostlyController, ui: CabinetUi?, onClose: (() -> Unit)?) {
    val c = Ghost.colors
    // busy is collected as state so the header recomposes whenever a cabinet operation starts or
    // ends, and any non-null value counts as busy.
    val busy by controller.cabinet.busy.collectAsState()
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
        // The close bubble appears only when a close callback is given, followed by a 12dp gap
        // before the title.
        if (onClose != null) { IconBubble(Icons.Rounded.Close, onClose); Spacer(Modifier.width(12.dp)) }
        // weight(1f) gives the text column whatever width is left beside the optional close bubble
        // and the fixed 92dp ghost box.
        Column(Modifier.weight(1f).padding(start = 4.dp, top = 2.dp)) {
            Text(tr("Аккаунт"), style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For Ready, the Telegram username wins, so username "neo" gives "@neo ·
                // Telegram". Without one it falls back to the login, then to the guest label. Any
                // non-Ready state shows a generic subtitle instead.
                val line = when (ui) {
                    is CabinetUi.Ready -> ui.state.account?.tg?.username?.let { "@$it · Telegram" }
                        ?: ui.state.account?.login ?: tr("Гостевой аккаунт")
                    else -> tr("Подписка, баланс и устройства")
                }
                // The text is weighted and kept to one line with an ellipsis, so a long username
                // cannot push the refresh control out of the row.
                Text(
                    line, Modifier.weight(1f), color = c.ink2, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                )
                // Refresh is offered only once the cabinet is Ready. Before that, a plain spinner
                // appears while busy.
                if (ui is CabinetUi.Ready) {
                    Spacer(Modifier.width(4.dp))
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).hoverSound().clickable {
                            // Plays haptic feedback, then asks the cabinet to refresh. The circle
                            // stays clickable while its spinner is showing.
                            controller.haptic(); controller.cabinet.refresh()
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        // While busy is non-null, the spinner takes the refresh icon's place
                        // inside the same 30dp circle.
                        if (busy != null) Spinner(c.accent, Modifier.size(14.dp))
                        else Icon(Icons.Rounded.Refresh, tr("Обновить"), Modifier.size(16.dp), c.ink3)
                    }
                } else if (busy != null) {
                    Spacer(Modifier.width(10.dp)); Spinner(c.accent, Modifier.size(14.dp))
                }
            }
        }
        // A fixed-size decorative box drawn by nightGhost for the account tab.
        Box(Modifier.size(92.dp).nightGhost(Tab.ACCOUNT, "Ghostly"))
    }
}

@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    val c = Ghost.colors
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Rounded.CloudOff, null, Modifier.size(30.dp), c.ink3)
        Spacer(Modifier.height(10.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium, color = c.ink2, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        PillButton(tr("Повторить"), onClick = onRetry)
    }
}

/*
 * Provides three private parts of the cabinet screen, one for the loaded balance, one for the
 * loading state and one for a failed load. The balance row formats the balance with rub and
 * animates it with RollingText. Its top-up button does not top up by itself: it gives haptic
 * feedback and then asks the caller's open callback to show the Topup sheet.
 */

/** Balance with a rolling amount on the left and a top-up button on the right. */
@Composable
private fun BalanceRow(controller: GhostlyController, st: CabinetState, open: (CabSheet) -> Unit) {
    val c = Ghost.colors
    // Bottom alignment lines the button up with the foot of the large amount, and the button's 6
    // dp bottom padding lifts it slightly off that edge.
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 18.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // The weight makes the label and amount take all the width the button leaves, which pushes
        // the button to the right end.
        Column(Modifier.weight(1f)) {
            Text(tr("Баланс"), color = c.ink2, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            // Tabular figures keep the digits from jumping while the amount rolls
            RollingText(
                rub(st.balance),
                style = MaterialTheme.typography.displayLarge.copy(fontFeatureSettings = "tnum")
            )
        }
        // Remembering the click lambda keyed on controller and open keeps the same instance across
        // recompositions until either of them changes.
        SoftButton(
            tr("Пополнить"),
            remember(controller, open) {
                {
                    controller.haptic()
                    open(CabSheet.Topup)
                }
            },
            Modifier.padding(bottom = 6.dp)
        )
    }
}

/** Skeleton placeholders shown while the cabinet is loading. */
@Composable
private fun LoadingBody() {
    Column(
        Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Skeleton(Modifier.fillMaxWidth().height(128.dp), Radius.card)
        Skeleton(Modifier.fillMaxWidth().height(260.dp), Radius.card)
        Skeleton(Modifier.fillMaxWidth().height(110.dp), Radius.card)
    }
}

/** Error tile with the failure message and a retry action. */
@Composable
private fun FailedBody(message: String, retry: () -> Unit) {
    Tile(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // Unlike the button labels, the message is shown exactly as given and does not pass
        // through tr.
        Text(message, color = Ghost.colors.ink2, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        SoftButton(tr("Повторить"), retry)
    }
}

/*
 * Draws the failure body of the cabinet screen: a row with a 56 dp mark beside a fixed title and
 * the caller's message, then a gap and a full-width retry button. The row, spacer and button are
 * emitted as siblings, so the caller's layout decides how they stack.
 */

// Composable content shown in the failed state: a mark with a title and message
// beside it, and a retry button below.
@Composable
fun failedBodyContent(onRetry: () -> Unit, message: String, columnScope: ColumnScope) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        GhostMark(Modifier.size(56.dp), 0.0f, false)
        Spacer(Modifier.width(14.dp))
        // The text column takes weight 1 in the row, so it gets the width left after the 56 dp
        // mark and 14 dp spacer, and a long message wraps instead of running past the edge.
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = tr("Кабинет не загрузился"),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            // Unlike the title and button label, the message is shown as passed in, without tr.
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    // This composable keeps no state, so every tap goes straight to onRetry and the caller must
    // handle repeated taps.
    AccentButton(
        tr("Повторить"),
        onRetry,
        Modifier.fillMaxWidth(),
        Icons.Rounded.Refresh
    )
}

/*
 * Shows the loaded cabinet state. An optional prompt to link this device's unlinked subscription
 * comes first, followed by the profile, open orders, subscriptions, referral, growth, activity and
 * account blocks. The wide flag picks two columns or one. Both layouts hold the same blocks and
 * differ only in grouping, spacing and appear indices. Answers to the prompt go back through the
 * controller's cabinet via answerClaim.
 */

@Composable
private fun ReadyBody(controller: GhostlyController, s: CabinetState, wide: Boolean, onOpen: (CabSheet) -> Unit) {
    // Collected as Compose state, so the banner shows or disappears whenever the flow emits a
    // claim or null.
    val claim by controller.cabinet.claim.collectAsState()
    var now by remember { mutableLongStateOf(Cabinet.now()) }
    // The Unit key means this loop starts once, never restarts on recomposition, and is cancelled
    // when the screen leaves composition, so time-based text in SubsBlock moves forward at most
    // every 60 s.
    LaunchedEffect(Unit) { while (true) { delay(60_000); now = Cabinet.now() } }
    // Re-sorted only when s changes. Descending on a Boolean puts true first and keeps the
    // original order within each group, e.g. [A inactive, B active, C inactive] becomes [B, A, C].
    val subs = remember(s) { s.subs.sortedByDescending { x -> x.active } }

    // Claim banner: the subscription on this device isn't linked to any account yet.
    claim?.let { c ->
        Note(
            tr("Подписку «{0}» на этом устройстве ({1}) никто ещё не привязал к аккаунту. Привязать её к вашему?", c.plan.ifBlank { "Ghostly" }, c.device),
            Tone.ACCENT, Modifier.padding(top = 8.dp), Icons.Rounded.AddLink
        )
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons use weight 1f, so each takes half the row.
            SoftButton(tr("Не надо"), onClick = { controller.cabinet.answerClaim(false) }, modifier = Modifier.weight(1f))
            AccentButton(tr("Привязать"), onClick = { controller.cabinet.answerClaim(true) }, modifier = Modifier.weight(1f))
        }
    }

    if (wide) {
        // Wide layout: two columns.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Column(Modifier.weight(1.15f)) {
                ProfileCard(controller, s, onOpen, Modifier.appear(0))
                OpenOrders(controller, s)
                // Gets the sorted list and the ticking now, not the raw s.subs.
                SubsBlock(controller, s, subs, now, onOpen)
            }
            Column(Modifier.weight(1f)) {
                ReferralCard(controller, s, Modifier.padding(top = 0.dp).appear(2))
                GrowthCards(controller, s, Modifier.padding(top = 12.dp).appear(2))
                // ActivityBlock takes no modifier, so the gap above it comes from this spacer.
                Spacer(Modifier.height(12.dp))
                ActivityBlock(s, onOpen)
                AccountBlock(controller, s, onOpen)
            }
        }
    } else {
        // Narrow layout: one column.
        ProfileCard(controller, s, onOpen, Modifier.appear(0))
        OpenOrders(controller, s)
        SubsBlock(controller, s, subs, now, onOpen)
        ReferralCard(controller, s, Modifier.padding(top = 12.dp).appear(3))
        GrowthCards(controller, s, Modifier.padding(top = 12.dp).appear(3))
        ActivityBlock(s, onOpen)
        AccountBlock(controller, s, onOpen)
    }
}

/*
 * Draws the cabinet's profile card from a CabinetState. It shows a trial discount note when the
 * bot state reports one, and a guest warning with account-securing buttons when the account is a
 * guest. The two sheet and Telegram actions are handed back through the onOpenSheet callback and
 * the controller.
 */

/**
 * Returns the holder's current long value at the moment of the call.
 */
private fun readyBodyNow(state: MutableLongState): Long {
    return state.longValue
}

/**
 * Card with the trial discount note and, for guest accounts, a warning with
 * buttons to set a password or link Telegram. Shows nothing when neither applies.
 */
@Composable
private fun ProfileCard(
    controller: GhostlyController,
    state: CabinetState,
    onOpenSheet: (CabSheet) -> Unit,
    modifier: Modifier,
) {
    val account = state.account
    val bot = state.botState
    // A discount exists only when bot state is present, discountLeft is positive and the highest
    // percent across all prices is above zero. For example, prices at 10% and 25% with
    // discountLeft 3600 give (25, 3600), while empty prices fall back to 0 and give null.
    val discount = bot?.takeIf { it.discountLeft > 0 }?.let { bs ->
        val percent = bs.prices.values.maxOfOrNull { it.percent } ?: 0
        if (percent <= 0) null else percent to bs.discountLeft
    }
    // Nothing is drawn at all when there is no discount and the account is missing or not a guest,
    // so the Tile never appears empty.
    if (discount == null && (account == null || !account.guest)) return
    Tile(modifier.fillMaxWidth().padding(bottom = 12.dp), 16.dp) {
        if (discount != null) {
            val (percent, left) = discount
            Note(
                tr(
                    "Скидка {0}% на тарифы после пробного периода. Осталось {1}",
                    percent,
                    Format.remaining(Cabinet.now() / 1000 + left, Cabinet.now())
                ),
                tone = Tone.OK, icon = Icons.Rounded.Redeem
            )
        }
        if (account != null && account.guest) {
            // The spacer is added only when both notes are shown, so a lone guest note gets no
            // leading gap.
            if (discount != null) Spacer(Modifier.height(12.dp))
            Note(
                tr("Аккаунт без пароля живёт только в этом приложении. Задайте логин и пароль или привяжите Telegram, чтобы не потерять подписку"),
                tone = Tone.WARN, icon = Icons.Rounded.WarningAmber
            )
            Spacer(Modifier.height(10.dp))
            // Both buttons take weight 1, so they split the row evenly, and a single button fills
            // the whole width.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SoftButton(
                    tr("Задать пароль"),
                    onClick = remember(onOpenSheet) { { onOpenSheet(CabSheet.Register) } },
                    icon = Icons.Rounded.Key,
                    modifier = Modifier.weight(1f),
                )
                // The Telegram button appears only with full access. Its coroutine scope belongs
                // to this composition, so any launched work is cancelled when the card leaves the
                // screen.
                if (state.fullAccess) {
                    val scope = rememberCoroutineScope()
                    SoftButton(
                        "Telegram",
                        onClick = remember(scope, controller) { { scope.launch { profileCardLinkTelegram(controller) } } },
                        icon = Icons.AutoMirrored.Rounded.Send,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/*
 * Shows the cabinet's unpaid orders as warning tiles. It reads a CabinetState snapshot together
 * with the controller's live payment flow. Each tile's buttons call back into controller.cabinet:
 * cancelling is launched in a coroutine scope tied to the composition, while paying is called
 * directly. The boolean paired with each order is true only for the bot's pending order, and it is
 * passed unchanged to both calls.
 */

/*
 * Lists the open orders that have a payment link, plus the bot's open pending order, as tiles
 * with cancel and pay buttons. The order whose payment is currently awaited is left out.
 */
@Composable
private fun OpenOrders(controller: GhostlyController, state: CabinetState) {
    // Collecting the flow as state recomposes this list whenever the awaited payment changes, so
    // an order's tile drops out as soon as it becomes the awaited one.
    val payment by controller.cabinet.payment.collectAsState()
    // List orders come first and the bot's pending order comes last. The pending order is not
    // required to have a url, unlike list orders.
    val entries = buildList {
        state.orders.filter { it.open && it.url != null }.forEach { add(it to false) }
        state.botState?.pending?.takeIf { it.open }?.let { add(it to true) }
    }.filter { it.first.id != payment?.orderId }
    // Returning here happens before rememberCoroutineScope, so the scope exists only while at
    // least one tile is shown.
    if (entries.isEmpty()) return
    val scope = rememberCoroutineScope()
    entries.forEach { (order, tracked) ->
        Tile(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            padding = 16.dp,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.WarningAmber, null, Modifier.size(22.dp), Ghost.colors.warn)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(tr("Заказ ждёт оплаты"), style = MaterialTheme.typography.titleSmall)
                    // listOfNotNull skips a null title, so the line is then just the amount, with
                    // no separator.
                    Text(
                        listOfNotNull(order.title, rub(order.amount)).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SoftButton(
                    text = tr("Отменить"),
                    onClick = { scope.launch { controller.cabinet.cancelOrder(order, tracked) } },
                    modifier = Modifier.weight(1f),
                )
                // Without a url only the cancel button is drawn, and its weight lets it fill the
                // whole row.
                order.url?.let {
                    AccentButton(
                        text = tr("Оплатить"),
                        onClick = { controller.cabinet.payOrder(order, tracked) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/*
 * Renders the subscription section of the cabinet screen, showing either an empty-state tile or
 * one card per subscription. Sheet requests are passed up through onOpen, while trial creation
 * runs as a coroutine on the controller.
 */

/**
 * Takes now from the caller and passes it to every card, so all cards work from the same
 * timestamp.
 */
@Composable
private fun SubsBlock(
    controller: GhostlyController,
    state: CabinetState,
    subs: List<CabinetSub>,
    now: Long,
    onOpen: (CabSheet) -> Unit,
) {
    // The plural title appears only for two or more subscriptions, so an empty list gets the
    // singular title.
    BlockTitle(if (subs.size > 1) tr("Подписки") else tr("Подписка"))
    if (subs.isEmpty()) {
        Tile(Modifier.fillMaxWidth().appear(1)) {
            Text(tr("Подписки пока нет"), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(tr("Оформите тариф: оплата картой или СБП, подписка сразу появится в приложении"), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(14.dp))
            // Renew(null) opens the tariff sheet without a subscription attached, since none
            // exists yet.
            AccentButton(tr("Выбрать тариф"), { onOpen(CabSheet.Renew(null)) }, Modifier.fillMaxWidth(), Icons.Rounded.CalendarMonth)
            if (state.trial) {
                Spacer(Modifier.height(10.dp))
                // The scope is tied to this branch of the composition, so a pending trial request is
                // cancelled if the tile leaves the screen, for example when trial turns false.
                val scope = rememberCoroutineScope()
                SoftButton(tr("3 дня бесплатно"), { scope.launch { subsBlockTrial(controller) } }, Modifier.fillMaxWidth(), Icons.Rounded.Redeem)
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Offsets start at 1, so the first card animates like the empty tile: three subs get
            // appear(1), appear(2), appear(3).
            subs.forEachIndexed { i, sub ->
                SubCard(controller, state, sub, now, onOpen, Modifier.appear(i + 1))
            }
        }
    }
}

/*
 * Draws one subscription card for the account cabinet: a header with plan, status chip, date line
 * and time ring, then traffic usage, then the actions the subscription allows. The caller computes
 * the current time, period length, the expiring-soon flag and the ring labels, so the tile only
 * turns them into layout. Platform work goes through the controller: the time-zone offset for
 * dates, opening links, haptics and the cabinet's add-to-app call. Buttons hand off to
 * subCardRenew, subCardGb and subCardMoreDevices together with the onSheet callback, whose argument
 * is one of the CabSheet variants.
 */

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
                            // does the pool with id "wl" get the accent colour instead of ok.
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
            icon = Icons.Rounded.Add,
            color = colors.accent,
        )
    }

    Spacer(Modifier.height(16.dp))
    // When the bot is offline the card shows only a note and a link to the bot chat, built from
    // state.botName with the renew start parameter.
    if (!botOnline) {
        Note(
            tr("Подписка из бота: бот сейчас не отвечает, управлять ею можно в Telegram"),
            icon = Icons.AutoMirrored.Rounded.Send,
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
            PillButton(tr("Продлить"), { subCardRenew(controller, onSheet, sub) }, Modifier.weight(1.3f), primary = true)
        }
        // Unlimited traffic: nothing more to buy.
        if (sub.active && !sub.unlimitedTraffic) {
            PillButton(tr("Трафик"), { subCardGb(controller, onSheet, sub) }, Modifier.weight(1f))
        }
        // Extra seats are offered only when the sub already has at least one device and is below
        // the price table's maximum, so a sub at the cap or with zero devices gets no button.
        if (sub.active && sub.devices > 0 && sub.devices < state.prices.devicesMax) {
            PillButton(tr("Места"), { subCardMoreDevices(controller, onSheet, sub) }, Modifier.weight(1f))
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
                .clickable { scope.launch { subCardHide(controller, sub) } }
                .padding(6.dp),
            color = colors.ink3,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/*
 * The subscription card's sheet openers: each hands the caller's onSheet a CabSheet for this
 * subscription's id.
 */

/**
 * Fires haptic feedback first, then asks the caller to open the renewal sheet for this
 * subscription's id; the Gb and MoreDevices helpers below follow the same order.
 */
private fun subCardRenew(controller: GhostlyController, onSheet: (CabSheet) -> Unit, sub: CabinetSub) {
    controller.haptic()
    onSheet(CabSheet.Renew(sub.id))
}

private fun subCardGb(controller: GhostlyController, onSheet: (CabSheet) -> Unit, sub: CabinetSub) {
    controller.haptic()
    onSheet(CabSheet.Gb(sub.id))
}

private fun subCardMoreDevices(controller: GhostlyController, onSheet: (CabSheet) -> Unit, sub: CabinetSub) {
    controller.haptic()
    onSheet(CabSheet.MoreDevices(sub.id))
}

// Без хаптика: плашка устройств открывает лист сразу.
private fun subCardDevices(onSheet: (CabSheet) -> Unit, sub: CabinetSub) {
    onSheet(CabSheet.Devices(sub.id))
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
        DevicesPlateContent(list, sub, colors, manageable, me)
    }
}

/*
 * Renders two parts of the cabinet screen: an overflow dropdown for one subscription and a
 * referral tile. Both act through GhostlyController, using its platform for clipboard and URL
 * opening and its toast for feedback. The transfer item does not act itself; it passes a
 * CabSheet.Transfer with the subscription id to the caller's open callback. Which menu items
 * appear depends on the subscription's fields and on CabinetState flags.
 */

// Overflow menu of a single subscription: copy links, transfer, open its page.
@Composable
private fun SubMenu(controller: GhostlyController, st: CabinetState, sub: CabinetSub, open: (CabSheet) -> Unit) {
    // Menu visibility is remembered per SubMenu instance, and every item clears it before acting,
    // so the menu closes even when the action opens a sheet or leaves the app.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The bubble and the DropdownMenu share this Box, which anchors the menu to the bubble.
        IconBubble(Icons.Rounded.MoreHoriz, { expanded = true }, size = 38.dp)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // With a blank url, a null backup, no page and transfer not allowed, the menu still
            // opens but shows no items.
            if (sub.url.isNotBlank()) {
                DropdownMenuItem(
                    text = { Text(tr("Скопировать ссылку")) },
                    onClick = {
                        expanded = false
                        controller.platform.copyToClipboard(sub.url)
                        controller.toast(tr("Ссылка скопирована"))
                    },
                    leadingIcon = { Icon(Icons.Rounded.ContentCopy, null) },
                )
            }
            // The backup link is copied as is and shows the same toast as the main link.
            sub.backup?.let { backup ->
                DropdownMenuItem(
                    text = { Text(tr("Скопировать резервную ссылку")) },
                    onClick = {
                        expanded = false
                        controller.platform.copyToClipboard(backup)
                        controller.toast(tr("Ссылка скопирована"))
                    },
                    leadingIcon = { Icon(Icons.Rounded.ContentCopy, null) },
                )
            }
            // Bot subscriptions can only be transferred when the bridge is available.
            if (st.fullAccess && sub.active && (!sub.bot || st.bridge)) {
                // Example: fullAccess and active true, bot true, bridge false hides this item;
                // with bot false, bridge is not checked.
                DropdownMenuItem(
                    text = { Text(tr("Передать подписку")) },
                    onClick = {
                        expanded = false
                        open(CabSheet.Transfer(sub.id))
                    },
                    leadingIcon = { Icon(Icons.Rounded.SwapHoriz, null) },
                )
            }
            // Opening the page shows no toast, unlike the copy actions.
            sub.page?.let { page ->
                DropdownMenuItem(
                    text = { Text(tr("Открыть страницу")) },
                    onClick = {
                        expanded = false
                        controller.platform.openUrl(page)
                    },
                    leadingIcon = { Icon(Icons.Rounded.OpenInNew, null) },
                )
            }
        }
    }
}

// Referral tile; tapping it copies the referral link. Not shown without a referral link.
@Composable
private fun ReferralCard(controller: GhostlyController, st: CabinetState, modifier: Modifier) {
    // Returning early emits nothing, so a null ref or a null link leaves no tile.
    val ref = st.ref ?: return
    val link = ref.link ?: return
    val colors = Ghost.colors
    // The tap copies the same link that is passed to the content below.
    Tile(modifier.fillMaxWidth(), 14.dp, {
        controller.platform.copyToClipboard(link)
        controller.toast(tr("Ссылка скопирована"))
    }) {
        referralCardTile(colors, controller, link, ref, this)
    }
}

/*
 * Renders the referral tile: a text column with either the amount friends have earned or an
 * invitation line, a hint built from the referral percent and cap, and a round share button.
 * Values from Referral pass through tr and rub for display. The button sends a translated message
 * containing shareLink to controller.platform.share.
 */

// Content of the referral card's tile: the earned text, the share hint and the share button.
@Composable
fun referralCardTile(
    colors: GhostColors,
    controller: GhostlyController,
    shareLink: String,
    r: Referral,
    inner: ColumnScope,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all the width left after the 12dp spacer and the 46dp
        // button, so long text ellipsizes or clips instead of pushing the button out of the row.
        Column(Modifier.weight(1f).padding(start = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only a positive earned value shows the amount; zero or a negative value falls back
            // to the invitation line.
            val earned = if (r.earned > 0)
                tr("Друзья принесли {0}", rub(r.earned))
            else
                tr("Приглашайте друзей")
            Text(
                earned,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // The hint fills {0} with r.percent and {1} with rub(r.max). It has no overflow
            // setting, so text beyond two lines is clipped by the default instead of ellipsized.
            Text(
                tr("{0}% от первой оплаты друга придёт вам на баланс, до {1}", r.percent, rub(r.max)),
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp),
                maxLines = 2,
            )
        }
        Spacer(Modifier.width(12.dp))
        // remember keeps one lambda across recompositions and rebuilds it only when controller or
        // shareLink changes; tr runs inside the lambda, so the message is translated at click
        // time.
        val share = remember(controller, shareLink) {
            { controller.platform.share(tr("Ghostly VPN: быстрый VPN без блокировок. Моя ссылка: {0}", shareLink)) }
        }
        // clip comes before background and clickable so the tint and the click ripple both stay
        // inside the circle.
        Box(
            Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = 0.18f))
                .hoverSound()
                .clickable(onClick = share),
            contentAlignment = Alignment.Center,
        ) {
            // The icon tint is the accent colour blended 30% toward white.
            Icon(
                Icons.Rounded.Share,
                tr("Поделиться"),
                Modifier.size(19.dp),
                lerp(colors.accent, Color.White, 0.3f),
            )
        }
    }
}

/*
 * Draws a row of two equal-width tappable tiles. Each tile, when tapped, triggers haptic feedback
 * and then opens a t.me link to the account's bot with a start parameter of either gift or squad.
 * GrowthCards builds both links from state.botName and gives each tile its icon, labels and click
 * lambda. GrowthTile only lays out a tinted round icon badge above a title and subtitle inside a
 * Tile.
 */

@Composable
private fun GrowthCards(controller: GhostlyController, state: CabinetState, modifier: Modifier) {
    val bot = state.botName
    // Top alignment keeps the tiles' tops level when one subtitle wraps to two lines and the other
    // does not.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both tiles use weight(1f), so each takes half of the row width left after the 10dp gap.
        GrowthTile(
            icon = Icons.Rounded.Redeem,
            title = tr("Подарить другу"),
            sub = tr("Тариф с открыткой"),
            modifier = Modifier.weight(1f),
        ) { controller.haptic(); controller.platform.openUrl("https://t.me/$bot?start=gift") }
        GrowthTile(
            icon = Icons.Rounded.Groups,
            title = tr("Сквад: +7 дней"),
            sub = tr("Оплатите втроём от месяца"),
            modifier = Modifier.weight(1f),
        ) { controller.haptic(); controller.platform.openUrl("https://t.me/$bot?start=squad") }
    }
}

@Composable
private fun GrowthTile(
    icon: ImageVector,
    title: String,
    sub: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Ghost.colors
    Tile(modifier = modifier, radius = 14.dp, onClick = onClick) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(19.dp), tint = lerp(colors.accent, Color.White, 0.3f))
        }
        Spacer(Modifier.height(10.dp))
        // The title is held to one line with an ellipsis; the subtitle below may take two lines
        // and uses the default overflow.
        Text(title, style = MaterialTheme.typography.titleSmall.copy(fontSize = 14.5.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Text(sub, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp), maxLines = 2)
    }
}

/*
 * Formats how long ago a timestamp was and draws the account security block with a two-tap
 * sign-out. agoText turns epoch seconds into a relative label, while AccountBlock reads a
 * CabinetState and calls the cabinet's logout only on a second tap.
 */

/**
 * Zero or negative sec means there is no timestamp and yields an empty string.
 */
internal fun agoText(sec: Long): String {
    if (sec <= 0) return ""
    // Cabinet.now() is divided by 1000 to compare in seconds, and the difference is clamped so a
    // future timestamp still reads as just now.
    val d = (Cabinet.now() / 1000 - sec).coerceAtLeast(0)
    return when {
        d < 90 -> tr("только что")
        // Integer division floors, so d = 150 gives 2 minutes.
        d < 3600 -> tr("{0} мин назад", d / 60)
        d < 86400 -> tr("{0} ч назад", d / 3600)
        else -> Format.date(sec, 180)
    }
}

// ===== account: summary + sign-out =====

@Composable
private fun AccountBlock(controller: GhostlyController, state: CabinetState, open: (CabSheet) -> Unit) {
    val scope = rememberCoroutineScope()
    val acc = state.account
    BlockTitle(tr("Безопасность"))

    Tile(Modifier.fillMaxWidth(), padding = 10.dp) {
        accountBlockContent(acc, state, scope, controller, open)
    }

    // Shown when the session was not opened by a normal login, explaining why some security
    // features are unavailable.
    if (!state.fullAccess) {
        Spacer(Modifier.height(10.dp))
        Note(
            tr(
                "Приложение вошло в аккаунт само. Пароль, двухэтапная защита и передача подписки " +
                    "доступны после обычного входа: через Telegram или по логину",
            ),
        )
    }

    Spacer(Modifier.height(14.dp))
    // Sign-out is gated by a double tap. A single tap arms it (label changes), a second one fires.
    val arm = remember { mutableStateOf(false) }
    // An armed button falls back to its idle state after 4 seconds.
    LaunchedEffect(arm.value) {
        // Keyed on arm.value, so a second tap that disarms cancels the pending reset.
        if (arm.value) { delay(4_000); arm.value = false }
    }
    SoftButton(
        text = when {
            // Guest accounts get a stronger warning, since there is no password to sign back in
            // with.
            arm.value && acc != null && acc.guest -> tr("Точно? Без пароля в этот аккаунт не вернуться")
            arm.value -> tr("Нажмите ещё раз, чтобы выйти")
            else -> tr("Выйти из аккаунта")
        },
        onClick = remember(controller) {
            {
                // The lambda reads arm.value at click time, so remembering it per controller still
                // sees the current state.
                if (arm.value) {
                    arm.value = false
                    controller.cabinet.logout()
                } else {
                    arm.value = true
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.AutoMirrored.Rounded.Logout,
        color = if (arm.value) Ghost.colors.bad else Ghost.colors.ink2,
    )
}

/*
 * Builds the account section of the cabinet screen in Compose, plus a two-tap logout helper and an
 * animated banner for pending payments. The account rows that appear depend on the linked Telegram
 * account, guest status, login and the cabinet's full-access flag. Each row's click either opens a
 * sheet through the openSheet callback, calls the controller directly, or launches the account
 * action as a coroutine in the caller's scope. The logout helper keeps its armed state in a
 * boolean state owned by the caller.
 */

/**
 * The ColumnScope receiver lets the rows stack inside the caller's Column. The sessions,
 * transfer-code and site rows always appear; the Telegram and key rows are conditional.
 */
@Composable
private fun ColumnScope.accountBlockContent(
    account: Account?,
    state: CabinetState,
    scope: CoroutineScope,
    controller: GhostlyController,
    openSheet: (CabSheet) -> Unit,
) {
    val fullAccess = state.fullAccess
    // A null account with full access also gets the pairing row. With no Telegram link and no full
    // access, no Telegram row is shown.
    if (account?.tg == null && fullAccess) {
        // Keying remember on scope and controller keeps the same click lambda across
        // recompositions and replaces it only when one of them changes.
        val pairTg = remember(scope, controller) { { launchLinkTelegram(scope, controller) } }
        SettingRow(
            title = tr("Привязать Telegram"),
            subtitle = tr("Вход в одно касание и общий баланс с ботом"),
            icon = Icons.AutoMirrored.Rounded.Send,
            onClick = pairTg,
            trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
        )
    } else if (account?.tg != null) {
        SettingRow(
            title = "Telegram",
            subtitle = account.tg.username?.let { "@$it" } ?: tr("привязан"),
            icon = Icons.AutoMirrored.Rounded.Send,
        )
    }
    // A guest always gets the register row whatever fullAccess is, and because of the else-if
    // never also gets the password row. The password row needs a non-guest account with full
    // access and a login.
    if (account != null && account.guest) {
        val setLogin = remember(openSheet) { { openSheet(CabSheet.Register) } }
        SettingRow(
            title = tr("Задать логин и пароль"),
            subtitle = tr("Чтобы входить с любого устройства"),
            icon = Icons.Rounded.Key,
            onClick = setLogin,
            trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
        )
    } else if (fullAccess && account?.login != null) {
        val changePassword = remember(openSheet) { { openSheet(CabSheet.Password) } }
        SettingRow(
            title = tr("Пароль"),
            subtitle = tr("Сменить пароль"),
            icon = Icons.Rounded.Key,
            onClick = changePassword,
            trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
        )
    }
    val openSessions = remember(openSheet) { { openSheet(CabSheet.Sessions) } }
    SettingRow(
        title = tr("Сессии"),
        subtitle = tr("Где открыт аккаунт: {0}", state.sessions.size),
        icon = Icons.Rounded.History,
        onClick = openSessions,
        trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
    )
    val openClaim = remember(openSheet) { { openSheet(CabSheet.ClaimTransfer) } }
    SettingRow(
        title = tr("Получить подписку по коду"),
        subtitle = tr("Код передачи от другого аккаунта"),
        icon = Icons.Rounded.SwapHoriz,
        onClick = openClaim,
        trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
    )
    val openSite = remember(controller) { { controller.openAccountOnSite() } }
    SettingRow(
        title = tr("Кабинет на сайте"),
        subtitle = tr("Двухэтапная защита и всё остальное"),
        icon = Icons.Rounded.Language,
        onClick = openSite,
        trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
    )
}

/**
 * The returned Job is discarded, so the action is cancelled only together with the given scope.
 */
private fun launchLinkTelegram(scope: CoroutineScope, controller: GhostlyController) {
    scope.launch { accountBlockLinkTelegram(controller) }
}

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

// First tap arms the confirmation, second tap logs out.
private fun toggleFlagOrLogout(controller: GhostlyController, state: MutableState<Boolean>) {
    // The flag is cleared before logout, so any later logout needs two fresh taps.
    if (!isFlagSet(state)) setFlag(state, true) else { setFlag(state, false); controller.cabinet.logout() }
}

// Shown while a payment is pending; slides and fades in and out.
@Composable
private fun PaymentBanner(controller: GhostlyController, modifier: Modifier) {
    val paymentState = controller.cabinet.payment.collectAsState()
    val payment by paymentState
    // AnimatedVisibility keeps the content composed while the exit animation runs. The content
    // lambda can therefore be called with payment already null.
    val pending = payment != null
    // Passing the full height as the offset makes the banner slide in from just below its own
    // bounds; the exit slides the same way out.
    val paymentBannerEnter = slideInVertically { it } + fadeIn(initialAlpha = 0f)
    val paymentBannerExit = slideOutVertically { it } + fadeOut(targetAlpha = 0f)
    AnimatedVisibility(
        visible = pending,
        modifier = modifier,
        enter = paymentBannerEnter,
        exit = paymentBannerExit,
        content = { PaymentBannerContent(paymentState, controller) },
    )
}

/*
 * Shows a banner for a pending payment and adds a check for whether an order can still be paid.
 * The banner reads a State<PaymentWait?> and remembers the last non-null wait, so it keeps drawing
 * that wait after the state turns null and the surrounding AnimatedVisibility hides it. It shows a
 * spinner, a status headline, a title and amount line, an optional pay link that opens the wait's
 * URL through the controller's platform, and a close button that calls the cabinet's
 * forgetPayment.
 */

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from inside AnimatedVisibility
 * content.
 */
@Composable
private fun AnimatedVisibilityScope.PaymentBannerContent(
    state: State<PaymentWait?>,
    controller: GhostlyController,
) {
    // Holds the last non-null wait so the banner keeps its content while hiding.
    var lastWait by remember { mutableStateOf(state.value) }
    // The remember initializer runs only once, so this assignment during composition tracks later
    // values; a null value leaves lastWait unchanged.
    state.value?.let { lastWait = it }
    // If no non-null wait has been seen since this composable entered composition, it draws
    // nothing.
    val wait = lastWait ?: return
    val colors = Ghost.colors
    Row(
        Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.card))
            .background(colors.surface2)
            .border(1.dp, colors.accent.copy(alpha = 0.35f), RoundedCornerShape(Radius.card))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner(color = colors.accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the leftover width, so the pay link and close
        // button keep their size and long text is cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                if (wait.status == "paid" || wait.status == "provisioning") {
                    tr("Оплата получена, продлеваю")
                } else {
                    tr("Ждём оплату")
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // A null title and an amount of zero or less are both dropped; for example, title
            // "Pro" with amount 0 gives just "Pro".
            Text(
                listOfNotNull(wait.title, wait.amount.takeIf { it > 0 }?.let(::rub)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The pay link appears only when the wait has a URL.
        wait.url?.let { url ->
            val openCheckout = remember(controller, url) { { controller.platform.openUrl(url) } }
            Text(
                tr("Оплатить"),
                color = colors.accent,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .hoverSound()
                    .clickable(onClick = openCheckout)
                    .padding(8.dp),
            )
        }
        // This composable never clears lastWait itself; dismissing only calls the controller.
        val hidePayment = remember(controller) { { controller.cabinet.forgetPayment() } }
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .hoverSound()
                .clickable(onClick = hidePayment),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Close, tr("Скрыть"), Modifier.size(18.dp), colors.ink3)
        }
    }
}

/**
 * True only when the order is open and has a non-null URL.
 */
fun Order.isOpenPayable(): Boolean = open && url != null

/*
 * Draws a small fixed-size circular color marker as a Compose composable.
 */

/** Small round dot filled with [color]. */
@Composable
fun ColorDot(color: Color) {
    // Clip comes before background so the fill stays inside the circle; swapping them would paint
    // a full 8 dp square.
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}

/*
 * Holds ready-made Compose content slots for the cabinet screen: text labels, icons and trailing
 * arrows. Each is a top-level value, so its lambda is created once and callers always get the same
 * instance. The labels, icons and arrows are kept separate, so a caller can combine them in
 * whatever slots it fills.
 */

/**
 * The label goes through tr before Text shows it, as do backupLinkText, shareText and
 * subscriptionPageText.
 */
internal val copyLinkText: @Composable () -> Unit = @Composable { Text(tr("Скопировать ссылку")) }

internal val copyIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.ContentCopy, null) }

internal val backupLinkText: @Composable () -> Unit = @Composable { Text(tr("Запасная ссылка")) }

/**
 * Draws the same content as copyIcon, but it is a separate instance, so changing one does not
 * change the other.
 */
internal val copyIconAlt: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.ContentCopy, null) }

internal val shareText: @Composable () -> Unit = @Composable { Text(tr("Передать другому")) }

internal val swapIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.SwapHoriz, null) }

internal val subscriptionPageText: @Composable () -> Unit = @Composable { Text(tr("Страница подписки")) }

internal val languageIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.Language, null) }

/**
 * The RowScope receiver means this can only be called inside a row scope. settingArrow2 to
 * settingArrow6 repeat it exactly, so any change to the icon or tint has to be made in all six.
 */
internal val settingArrow1: @Composable RowScope.() -> Unit = @Composable { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }

internal val settingArrow2: @Composable RowScope.() -> Unit = @Composable { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }

internal val settingArrow3: @Composable RowScope.() -> Unit = @Composable { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }

internal val settingArrow4: @Composable RowScope.() -> Unit = @Composable { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }

internal val settingArrow5: @Composable RowScope.() -> Unit = @Composable { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }

internal val settingArrow6: @Composable RowScope.() -> Unit = @Composable { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }

/*
 * Renders one subscription card from the account cabinet state, with the remaining time, the plan
 * length and whether a local profile exists.
 */

// Card for one subscription: a tile with its details and, when the subscription has hardware
// or devices, the devices plate below it.
@Composable
private fun SubCard(
    controller: GhostlyController,
    state: CabinetState,
    sub: CabinetSub,
    now: Long,
    open: (CabSheet) -> Unit,
    modifier: Modifier,
) {
    val c = Ghost.colors
    val scope = rememberCoroutineScope()
    val (leftLabel, leftCaption) = ringLeft(sub.expiry - now)
    // Falls back to 30 when the plan is unknown or its day count is not positive, so a plan with 0
    // days gives 30.
    val totalDays = state.plan(sub.planId)?.takeIf { it.days > 0 }?.days ?: 30
    // Less than three days left on a time-limited active subscription.
    val expiringSoon = sub.active && !sub.unlimitedTime && sub.expiry - now < 3L * 86_400_000
    val profiles by controller.profiles.collectAsState()
    // Keyed on the collected profiles so the check reruns whenever that flow emits.
    val hasLocalProfile = remember(sub.id, profiles) {
        controller.hasSubscription(sub.id)
    }
    // Non-bot subscriptions are always managed; bot ones only when the state has a bridge.
    val managed = !sub.bot || state.bridge
    Column(modifier.fillMaxWidth()) {
        Tile(Modifier.fillMaxWidth(), radius = 18.dp) {
            subCardTile(sub, c, hasLocalProfile, controller, managed, state, scope, now, totalDays, expiringSoon, leftLabel, leftCaption, open)
        }
        if (sub.hw.isNotEmpty() || sub.devices > 0) {
            // Remembering the lambda keeps its identity stable until open or sub changes.
            val openSub = remember(open, sub) { { open(CabSheet.Devices(sub.id)) } }
            DevicesPlate(controller, sub, managed, openSub)
        }
    }
}

/*
 * Renders the body of a device-list tile inside a Column. A header compares the number of listed
 * devices with the subscription's device limit. Below it is a compact preview of the first
 * devices, each with a desktop or phone icon and a trailing status. The device whose id equals
 * thisDeviceId is highlighted in the accent colour.
 */

// Content of the devices plate's tile: a header row with the device count and an optional
// chevron, then up to three device rows separated by thin dividers.
@Composable
private fun ColumnScope.DevicesPlateContent(
    devices: List<Device>, sub: CabinetSub, colors: GhostColors,
    manageable: Boolean, thisDeviceId: String?,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A positive sub.devices is treated as a cap, so 2 devices against 5 reads "2 of 5". Zero
        // or a negative value shows only the count as unlimited. The count always uses the full
        // list size, not just the rows shown below.
        Text(if (sub.devices > 0) tr("Устройства: {0} из {1}", devices.size, sub.devices) else tr("Устройства: {0}, без лимита", devices.size), color = colors.ink3, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
        // The trailing chevron appears only when manageable is true, and it has no content
        // description.
        if (manageable) Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), colors.ink4, false)
    }
    // At most three devices are shown. A divider is drawn before every row except the first, so
    // three rows get two dividers.
    devices.take(3).forEachIndexed { i, d ->
        if (i > 0) Box(Modifier.padding(horizontal = 12.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.06f)))
        // This match drives both the accent tint of the icon and the "this device" label.
        val isThis = d.id == thisDeviceId
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Desktop icon when the OS (or the model, if no OS is known) names a desktop system
            val system = d.os ?: d.model
            // The match is a case-insensitive substring test, so "macOS" or "Ubuntu Linux" picks
            // the desktop icon. Any other text, including an empty one, falls back to the phone
            // icon.
            Icon(
                if (system.contains("Windows", true) || system.contains("mac", true) || system.contains("Linux", true)) Icons.Rounded.DesktopWindows else Icons.Rounded.PhoneAndroid,
                null, Modifier.size(20.dp), if (isThis) colors.accent else colors.ink4, false,
            )
            Spacer(Modifier.width(12.dp))
            // A blank model falls back to the OS, and then to a dash when the OS is null.
            Text(d.model.ifBlank { d.os ?: "—" }, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp), modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Other devices show their ago text, or nothing when it is null. The name's weight
            // leaves this label at its natural width.
            Text(if (isThis) tr("это устройство") else d.ago ?: "", color = if (isThis) colors.accent else colors.ink3, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}

/*
 * Renders the cabinet's recent-operations block from the history list in CabinetState, and offers
 * a callback that opens the full-history sheet. ActivityBlock picks which entries to show and
 * whether to show the link, then draws each entry with HistoryRow. HistoryRow shows a label from
 * historyTitle, a relative time from agoText and a signed amount. In historyTitle, order-balance
 * entries read as a refund when delta is positive and as a tariff payment otherwise.
 */

// Shows the latest four history entries; the "all" link appears only when there are more.
@Composable
private fun ActivityBlock(state: CabinetState, onOpen: (CabSheet) -> Unit) {
    // An empty history draws nothing at all, not even the block title.
    if (state.history.isEmpty()) return
    BlockTitle(title = tr("Операции"), trailing = {
        if (state.history.size > 4) {
            // With five entries, four rows plus this link appear; with exactly four, all four show
            // and there is no link. The link is clipped before clickable so the click feedback
            // stays rounded, and padding comes after clickable so the padded area also responds to
            // taps.
            Text(
                tr("Все"), style = MaterialTheme.typography.labelLarge,
                color = Ghost.colors.accent,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .hoverSound()
                    .clickable { onOpen(CabSheet.History) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    })
    Tile(Modifier.fillMaxWidth(), padding = 8.dp) {
        state.history.take(4).forEach { HistoryRow(it) }
    }
}

@Composable
fun HistoryRow(item: HistoryItem) {
    val c = Ghost.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives this column all the width the amount does not need, so a long title is
        // cut to one line with an ellipsis instead of pushing the amount off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(historyTitle(item), style = MaterialTheme.typography.bodyMedium.copy(color = c.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(agoText(item.ts), style = MaterialTheme.typography.bodySmall)
        }
        // Only a positive delta gets a "+" prefix, so 150 shows as "+" followed by rub(150); a
        // zero delta has no prefix and takes the ink2 colour.
        val sign = if (item.delta > 0) "+" else ""
        // The "tnum" setting selects tabular figures, so digits share one width and amounts line
        // up from row to row.
        Text(
            sign + rub(item.delta),
            color = if (item.delta > 0) c.ok else c.ink2,
            style = MaterialTheme.typography.titleSmall.copy(fontFeatureSettings = "tnum"),
        )
    }
}

// Unknown types fall back to the entry's note, then to the raw type.
private fun historyTitle(h: HistoryItem): String = when (h.type) {
    "topup", "web_topup", "stars_topup", "platega_topup" -> tr("Пополнение")
    "devices" -> tr("Докупка устройств")
    "gb_addon", "pool_gb" -> tr("Докупка трафика")
    "extend_days", "web_extend" -> tr("Продление по дням")
    "order_balance", "web_order_balance" -> if (h.delta > 0) tr("Возврат за заказ") else tr("Оплата тарифа")
    "referral_bonus" -> tr("Бонус за друга")
    "manual", "admin" -> tr("Начисление")
    else -> h.note?.takeIf { it.isNotBlank() } ?: h.type
}

/*
 * The body of each cabinet state, the subscription an intent targets and the
 * host of the cabinet's sheets.
 */

/** The content of one cabinet ui state inside the screen's AnimatedContent. */
@Composable
private fun cabinetContent(
    contentPadding: PaddingValues,
    cabinet: Cabinet,
    controller: GhostlyController,
    wide: Boolean,
    onClose: (() -> Unit)?,
    sheet: MutableState<CabSheet?>,
    scope: AnimatedContentScope,
    ui: CabinetUi,
) {
    val open: (CabSheet) -> Unit = { sheet.value = it }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(contentPadding)) {
        Header(controller, ui, onClose)
        when (ui) {
            CabinetUi.Idle, CabinetUi.Loading -> LoadingBody()
            is CabinetUi.Failed -> Tile(Modifier.fillMaxWidth().padding(top = 10.dp)) { failedBodyContent({ cabinet.refresh() }, ui.message, this) }
            is CabinetUi.SignedOut -> SignInBody(controller, ui, open)
            is CabinetUi.Ready -> { BalanceRow(controller, ui.state, open); ReadyBody(controller, ui.state, wide, open) }
        }
        // Room for the payment banner, so it never covers the last block.
        Spacer(Modifier.height(96.dp))
    }
}

/** The subscription an intent names by [subId], or the one it falls back to; null when there is none. */
private fun pickSub(state: CabinetState, subId: String?, controller: GhostlyController): CabinetSub? =
    state.subs.firstOrNull { it.id == subId }
        ?: state.subs.firstOrNull { controller.hasSubscription(it.id) }
        ?: state.subs.firstOrNull { it.active }
        ?: state.subs.firstOrNull()

/** Shows [sheet]; [onSheetChange] swaps it for another sheet, [onDismiss] closes it. */
@Composable
private fun CabinetSheetHost(
    controller: GhostlyController,
    sheet: CabSheet,
    wide: Boolean,
    onSheetChange: (CabSheet) -> Unit,
    onDismiss: () -> Unit,
) {
    val ui by controller.cabinet.ui.collectAsState()
    // Signed out, the anonymous state still carries the plans for Renew(null).
    val st = when (val u = ui) { is CabinetUi.Ready -> u.state; is CabinetUi.SignedOut -> u.anon; else -> null }
    fun sub(id: String?) = st?.subs?.firstOrNull { it.id == id }
    when (sheet) {
        is CabSheet.Renew -> SheetFrame(tr("Продление"), wide, onDismiss) { RenewSheet(controller, st, sub(sheet.subId), onSheetChange, onDismiss) }
        is CabSheet.Transfer -> SheetFrame(tr("Передать подписку"), wide, onDismiss) { sub(sheet.subId)?.let { TransferSheet(controller, it) } }
        CabSheet.ClaimTransfer -> SheetFrame(tr("Получить подписку по коду"), wide, onDismiss) { ClaimSheet(controller, onDismiss) }
        CabSheet.Password -> SheetFrame(tr("Сменить пароль"), wide, onDismiss) { PasswordSheet(controller, onDismiss) }
        CabSheet.Register -> SheetFrame(tr("Задать логин и пароль"), wide, onDismiss) { RegisterSheet(controller, onDismiss) }
        CabSheet.Topup -> SheetFrame(tr("Пополнить баланс"), wide, onDismiss) { st?.let { TopupSheet(controller, it, onDismiss) } }
        CabSheet.Sessions -> SheetFrame(tr("Сессии"), wide, onDismiss) { st?.let { SessionsSheet(controller, it) } }
        is CabSheet.Devices -> SheetFrame(tr("Устройства"), wide, onDismiss) { sub(sheet.subId)?.let { DevicesSheet(controller, it) } }
        CabSheet.History -> SheetFrame(tr("Операции"), wide, onDismiss) { st?.let { HistorySheet(it) } }
        is CabSheet.Gb -> SheetFrame(tr("Докупить трафик"), wide, onDismiss) { sub(sheet.subId)?.let { GbSheet(controller, st!!, it, onDismiss) } }
        is CabSheet.MoreDevices -> SheetFrame(tr("Докупить устройства"), wide, onDismiss) { sub(sheet.subId)?.let { MoreDevicesSheet(controller, st!!, it, onDismiss) } }
    }
}

/** One sheet's frame: a modal bottom sheet, or a dialog when [wide]; [content] stacks under the title. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SheetFrame(title: String, wide: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val body = @Composable {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
    if (wide) {
        Dialog(onDismissRequest = onDismiss) {
            Surface(Modifier.widthIn(max = 520.dp), RoundedCornerShape(Radius.card), Ghost.colors.surface2) { body() }
        }
    } else {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Ghost.colors.surface2,
        ) { body() }
    }
}

/** A failed [outcome]'s message; nothing while there is none or it succeeded. */
@Composable
private fun OutcomeNote(outcome: Outcome?) {
    outcome?.takeIf { !it.ok }?.message?.let { Note(it, Tone.BAD) }
}

/** A count picked with minus and plus within [range]. */
@Composable
private fun CountRow(label: String, count: MutableIntState, range: IntRange) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        IconBubble(Icons.Rounded.Remove, { count.intValue = (count.intValue - 1).coerceIn(range) }, 36.dp)
        Text("${count.intValue}", Modifier.widthIn(min = 48.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        IconBubble(Icons.Rounded.Add, { count.intValue = (count.intValue + 1).coerceIn(range) }, 36.dp)
    }
}

/** Plans with the popular one picked, a promo code, payment from the balance; extension by days for a given subscription. */
@Composable
private fun ColumnScope.RenewSheet(controller: GhostlyController, st: CabinetState?, sub: CabinetSub?, onSheetChange: (CabSheet) -> Unit, onClose: () -> Unit) {
    val plans = st?.plans.orEmpty()
    if (st == null || plans.isEmpty()) { Note(tr("Тарифы не загрузились. Обновите кабинет")); return }
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    val picked = remember { mutableStateOf(st.plan(st.popular) ?: plans.first()) }
    val promo = remember { mutableStateOf("") }
    val quote = remember { mutableStateOf(picked.value.amount to "") }
    val outcome = remember { mutableStateOf(Outcome(true)) }
    var payByBalance by remember { mutableStateOf(st.balance > 0) }
    // Re-quoted on each plan or promo change; a short pause lets the promo be typed out first.
    LaunchedEffect(picked.value, promo.value) { delay(300); planQuoteRefreshA(controller, sub, picked.value.amount, picked, promo, quote) }
    plans.forEach { p ->
        SettingRow(
            title = p.title + if (p.id == st.popular) " · " + tr("популярный") else "",
            subtitle = tr("{0} дн. · {1}", p.days, rub(p.amount)),
            onClick = { picked.value = p },
            trailing = { RadioButton(selected = p == picked.value, onClick = null) },
        )
    }
    Field(promo.value, { promo.value = it.take(32) }, tr("Промокод"), error = quote.value.second.ifBlank { null })
    if (st.account != null) ToggleRow(tr("Оплатить с баланса"), rub(st.balance), payByBalance) { payByBalance = it }
    Text(tr("К оплате: {0}", rub(quote.value.first)), style = MaterialTheme.typography.titleMedium)
    OutcomeNote(outcome.value)
    AccentButton(
        if (busy == "checkout") tr("Секунду…") else tr("Оплатить"),
        { scope.launch { planCheckout(controller, sub, payByBalance, onClose, picked, promo, outcome) } },
        Modifier.fillMaxWidth(), enabled = busy == null,
    )
    if (payByBalance && st.balance < quote.value.first) SoftButton(tr("Пополнить баланс"), { onSheetChange(CabSheet.Topup) }, Modifier.fillMaxWidth())
    if (sub != null && st.prices.day > 0) {
        val days = remember { mutableIntStateOf(7) }
        val daysOutcome = remember { mutableStateOf<Outcome?>(null) }
        BlockTitle(tr("Продлить по дням с баланса"))
        CountRow(tr("Дней: {0} в день", rub(st.prices.day)), days, 1..365)
        OutcomeNote(daysOutcome.value)
        SoftButton(
            tr("Продлить на {0} дн. за {1}", days.intValue, rub(days.intValue * st.prices.day)),
            { scope.launch { extendDaysSubmit(controller, sub, onClose, days, daysOutcome) } }, Modifier.fillMaxWidth(),
        )
    }
}

/** Asks for the subscription's transfer link on opening and offers it for copying. */
@Composable
private fun ColumnScope.TransferSheet(controller: GhostlyController, sub: CabinetSub) {
    val link = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(true) }
    LaunchedEffect(sub.id) { transferSheetLaunch(controller, sub, link, error, working) }
    Text(tr("Откройте ссылку в другом аккаунте, и подписка перейдёт к нему"), style = MaterialTheme.typography.bodyMedium)
    if (working.value) Spinner(Ghost.colors.accent, Modifier.size(22.dp))
    error.value?.let { Note(it, Tone.BAD) }
    link.value?.let { url ->
        Text(url, color = Ghost.colors.accent, style = MaterialTheme.typography.bodyMedium)
        SoftButton(tr("Скопировать"), { controller.platform.copyToClipboard(url); controller.toast(tr("Скопировано")) }, Modifier.fillMaxWidth(), Icons.Rounded.ContentCopy)
    }
}

/** Claims a subscription by a transfer code. */
@Composable
private fun ColumnScope.ClaimSheet(controller: GhostlyController, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    Field(code.value, { code.value = it.take(64) }, tr("Код передачи"))
    OutcomeNote(outcome.value)
    AccentButton(tr("Получить"), { scope.launch { claimSheetSubmit(controller, onClose, code, outcome) } }, Modifier.fillMaxWidth(), enabled = code.value.isNotBlank())
}

/** Changes the password: the old one and a new one of at least 8 characters. */
@Composable
private fun ColumnScope.PasswordSheet(controller: GhostlyController, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val old = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    Field(old.value, { old.value = it.take(200) }, tr("Текущий пароль"), secret = true)
    Field(new.value, { new.value = it.take(200) }, tr("Новый пароль"), hint = tr("Не короче 8 символов"), secret = true)
    OutcomeNote(outcome.value)
    AccentButton(tr("Сменить пароль"), { scope.launch { passwordSheetChange(controller, onClose, old, new, outcome) } }, Modifier.fillMaxWidth(), enabled = new.value.length >= 8)
}

/** Gives a guest account a login and password. */
@Composable
private fun ColumnScope.RegisterSheet(controller: GhostlyController, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    Field(login.value, { login.value = it.take(32) }, tr("Логин"), hint = tr("латиница, 3–32 символа"))
    Field(password.value, { password.value = it.take(200) }, tr("Пароль"), hint = tr("Не короче 8 символов"), error = error.value, secret = true)
    AccentButton(
        tr("Сохранить"), { scope.launch { registerAccount(controller, onClose, login, password, error) } }, Modifier.fillMaxWidth(),
        enabled = login.value.trim().length >= 3 && password.value.length >= 8,
    )
}

/** Tops the balance up by an amount within the cabinet's range. */
@Composable
private fun ColumnScope.TopupSheet(controller: GhostlyController, st: CabinetState, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    var text by remember { mutableStateOf(maxOf(st.topup.min, 300).toString()) }
    val outcome = remember { mutableStateOf(Outcome(true)) }
    val amount = text.toIntOrNull() ?: 0
    Text(tr("На балансе {0}", rub(st.balance)), style = MaterialTheme.typography.bodyMedium)
    Field(
        text, { text = it.filter(Char::isDigit).take(7) }, tr("Сумма, ₽"),
        hint = tr("От {0} до {1}", rub(st.topup.min), rub(st.topup.max)), keyboardType = KeyboardType.Number,
    )
    OutcomeNote(outcome.value)
    AccentButton(
        tr("Пополнить на {0}", rub(amount)), { scope.launch { topupAccount(controller, amount, onClose, outcome) } },
        Modifier.fillMaxWidth(), enabled = amount in st.topup.min..st.topup.max && busy == null,
    )
}

/** Where the account is open; each other session can be ended, or all of them at once. */
@Composable
private fun ColumnScope.SessionsSheet(controller: GhostlyController, st: CabinetState) {
    val scope = rememberCoroutineScope()
    st.sessions.forEach { s ->
        SettingRow(
            title = s.ua.ifBlank { tr("Неизвестное устройство") },
            subtitle = listOf(s.ip, agoText(s.last)).filter { it.isNotBlank() }.joinToString(" · "),
            trailing = {
                if (s.current) Chip(tr("это устройство"), Tone.ACCENT)
                else SoftButton(tr("Завершить"), { scope.launch { sessionRevoke(controller, s) } })
            },
        )
    }
    if (st.sessions.any { !it.current }) {
        SoftButton(tr("Завершить все остальные"), { scope.launch { sessionRevokeAll(controller) } }, Modifier.fillMaxWidth(), color = Ghost.colors.bad)
    }
}

/** The subscription's devices, each removed or banned after a confirm, and the banned ones to allow again. */
@Composable
private fun ColumnScope.DevicesSheet(controller: GhostlyController, sub: CabinetSub) {
    val scope = rememberCoroutineScope()
    // The device id and the action that waits for a confirm.
    val confirm = remember { mutableStateOf<Pair<String, String>?>(null) }
    if (sub.hw.isEmpty()) Text(tr("Устройств пока нет"), style = MaterialTheme.typography.bodyMedium)
    sub.hw.forEach { d ->
        SettingRow(
            title = d.model.ifBlank { d.os ?: "—" },
            subtitle = if (d.id == controller.cabinet.deviceId) tr("это устройство") else listOfNotNull(d.os, d.ago).joinToString(" · "),
            trailing = {
                SoftButton(tr("Отключить"), { confirm.value = d.id to "remove" })
                Spacer(Modifier.width(6.dp))
                SoftButton(tr("Запретить"), { confirm.value = d.id to "ban" }, color = Ghost.colors.bad)
            },
        )
        if (confirm.value?.first == d.id) {
            val act = confirm.value!!.second
            Note(if (act == "ban") tr("Запретить это устройство? Оно больше не подключится") else tr("Отключить это устройство?"), Tone.WARN)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SoftButton(tr("Отмена"), { confirm.value = null }, Modifier.weight(1f))
                AccentButton(tr("Да"), { scope.launch { devicesSheetDeviceAction(controller, sub, d, act, confirm) } }, Modifier.weight(1f))
            }
        }
    }
    if (sub.hwb.isNotEmpty()) {
        BlockTitle(tr("Запрещённые"))
        sub.hwb.forEach { d ->
            SettingRow(
                title = d.model.ifBlank { d.os ?: "—" },
                trailing = { SoftButton(tr("Разрешить"), { scope.launch { devicesSheetUnban(controller, sub, d) } }) },
            )
        }
    }
}

/** The full history of operations. */
@Composable
private fun ColumnScope.HistorySheet(st: CabinetState) {
    if (st.history.isEmpty()) Text(tr("Операций пока нет"), style = MaterialTheme.typography.bodyMedium)
    st.history.forEach { HistoryRow(it) }
}

/** Buys traffic for one of the subscription's pools. */
@Composable
private fun ColumnScope.GbSheet(controller: GhostlyController, st: CabinetState, sub: CabinetSub, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val pools = sub.pools?.all().orEmpty()
    val pool = remember { mutableStateOf(pools.firstOrNull()?.first) }
    val gb = remember { mutableIntStateOf(10) }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    val chosen = pools.firstOrNull { it.first == pool.value }?.second
    val price = chosen?.price?.takeIf { it > 0 } ?: st.prices.gb
    val max = chosen?.topupLeft ?: st.prices.gbMonthMax
    if (pools.size > 1) Segmented(pools.map { (id, p) -> id to p.title.ifBlank { id } }, pool.value, { pool.value = it })
    Text(tr("Можно докупить до {0} ГБ, {1} за ГБ", max, rub(price)), style = MaterialTheme.typography.bodyMedium)
    CountRow(tr("ГБ"), gb, 1..maxOf(1, max))
    OutcomeNote(outcome.value)
    AccentButton(
        tr("Купить {0} ГБ за {1}", gb.intValue, rub(gb.intValue * price)),
        { scope.launch { gbSheetBuy(controller, sub, onClose, pool, gb, outcome) } }, Modifier.fillMaxWidth(),
    )
}

/** Buys more device slots for the subscription, up to the total the prices allow. */
@Composable
private fun ColumnScope.MoreDevicesSheet(controller: GhostlyController, st: CabinetState, sub: CabinetSub, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val count = remember { mutableIntStateOf(1) }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    val left = maxOf(1, st.prices.devicesMax - sub.devices)
    Text(tr("Сейчас можно подключить {0}, всего не больше {1}", sub.devices, st.prices.devicesMax), style = MaterialTheme.typography.bodyMedium)
    CountRow(tr("Ещё устройств"), count, 1..left)
    OutcomeNote(outcome.value)
    AccentButton(
        tr("Купить за {0}", rub(count.intValue * st.prices.device)),
        { scope.launch { moreDevicesSheetBuy(controller, sub, onClose, count, outcome) } }, Modifier.fillMaxWidth(),
    )
}
