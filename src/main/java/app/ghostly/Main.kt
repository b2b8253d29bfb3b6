/*
 * The desktop program: builds the one controller over the data folder and opens the window with
 * the app shell. The shell lays the room's sky under two tabs, Account (the cabinet) and Settings
 * (the extra proxies), shows the controller's toasts as a snackbar, plays its haptics, and opens a
 * link given as the first argument in the cabinet.
 */
package app.ghostly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import app.ghostly.ui.Tab
import app.ghostly.ui.components.AmbientMotion
import app.ghostly.ui.components.NightPalette
import app.ghostly.ui.components.sharedNight
import app.ghostly.ui.components.trackNightPointer
import app.ghostly.ui.screens.ExtraProxiesSection
import app.ghostly.ui.screens.cabinet.CabinetScreen
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.GhostTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Starts Ghostly; the first argument, if any, is a `ghostly://…` or our https link to open. */
fun main(args: Array<String>) {
    val controller = desktopController(CoroutineScope(SupervisorJob() + Dispatchers.Main))
    application {
        Window(onCloseRequest = ::exitApplication, title = "Ghostly", state = rememberWindowState(width = 480.dp, height = 860.dp)) {
            // The app counts as seen while its window has the focus.
            val focused = LocalWindowInfo.current.isWindowFocused
            LaunchedEffect(focused) { AmbientMotion.visible.value = focused }
            App(controller, args.firstOrNull())
        }
    }
}

/** The app shell over [controller]; [link] is opened in the cabinet, with the Account tab shown. */
@Composable
fun App(controller: GhostlyController, link: String? = null) {
    var tab by remember { mutableStateOf(Tab.ACCOUNT) }
    val snackbar = remember { SnackbarHostState() }
    val haptic = LocalHapticFeedback.current
    LaunchedEffect(controller) { controller.toasts.collect { snackbar.showSnackbar(it) } }
    LaunchedEffect(controller) {
        controller.haptics.collect {
            haptic.performHapticFeedback(when (it) { Haptic.TAP -> HapticFeedbackType.ContextClick; Haptic.SUCCESS -> HapticFeedbackType.Confirm; Haptic.ERROR -> HapticFeedbackType.Reject })
        }
    }
    LaunchedEffect(link) {
        val (section, subId) = link?.let(Cabinet::linkTarget) ?: return@LaunchedEffect
        tab = Tab.ACCOUNT
        controller.cabinet.request(section, subId)
    }
    GhostTheme {
        val origin = remember { mutableStateOf(Offset.Zero) }
        // The room: a solid fill in the sky colour, feeding the pointer to the shared night.
        BoxWithConstraints(
            Modifier.fillMaxSize().background(NightPalette(Ghost.colors.accent).skyMid)
                .pointerInput(Unit) { awaitPointerEventScope { trackNightPointer(sharedNight, origin) } },
        ) {
            val wide = maxWidth > 900.dp
            Scaffold(
                containerColor = Color.Transparent,
                snackbarHost = { SnackbarHost(snackbar) },
                bottomBar = {
                    NavigationBar(containerColor = Ghost.colors.surface2) {
                        NavigationBarItem(tab == Tab.ACCOUNT, { tab = Tab.ACCOUNT }, { Icon(Icons.Rounded.AccountCircle, null) }, label = { Text(tr("Аккаунт")) })
                        NavigationBarItem(tab == Tab.SETTINGS, { tab = Tab.SETTINGS }, { Icon(Icons.Rounded.Settings, null) }, label = { Text(tr("Настройки")) })
                    }
                },
            ) { bars ->
                val dir = LocalLayoutDirection.current
                val padding = PaddingValues(
                    start = bars.calculateStartPadding(dir) + 16.dp, top = bars.calculateTopPadding() + 8.dp,
                    end = bars.calculateEndPadding(dir) + 16.dp, bottom = bars.calculateBottomPadding(),
                )
                LaunchedEffect(tab) { sharedNight.page = tab }
                when (tab) {
                    Tab.ACCOUNT -> CabinetScreen(controller, padding, wide)
                    Tab.SETTINGS -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(padding)) {
                        ExtraProxiesSection(controller, "127.0.0.1")
                    }
                }
            }
        }
    }
}
