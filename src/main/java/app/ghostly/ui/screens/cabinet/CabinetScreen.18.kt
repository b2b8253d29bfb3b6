/*
 * Holds ready-made Compose content slots for the cabinet screen: text labels, icons and trailing
 * arrows. Each is a top-level value, so its lambda is created once and callers always get the same
 * instance. The labels, icons and arrows are kept separate, so a caller can combine them in
 * whatever slots it fills.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon
import app.ghostly.ui.theme.Ghost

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
