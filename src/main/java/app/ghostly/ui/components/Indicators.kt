/*
 * Small read-only pieces: the toned Note and Chip, the Spinner, the GlowBar and RingProgress
 * meters with the RingLabel inside the ring, RollingText for a changing amount and the FlagIcon.
 * Also the two label helpers: rub formats an amount in roubles, ringLeft the time left on a
 * subscription as a number and its unit.
 */
package app.ghostly.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.GhostColors

/** The colour that stands for a tone. */
internal fun Tone.color(c: GhostColors): Color = when (this) {
    Tone.NEUTRAL -> c.ink3
    Tone.ACCENT -> c.accent
    Tone.OK -> c.ok
    Tone.WARN -> c.warn
    Tone.BAD -> c.bad
}

/** A message on a faint plate in the tone's colour, with an optional leading icon. */
@Composable
fun Note(text: String, tone: Tone = Tone.NEUTRAL, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    val c = Ghost.colors
    val t = tone.color(c)
    val shape = RoundedCornerShape(Radius.tile)
    Row(
        modifier.fillMaxWidth().clip(shape).background(t.copy(alpha = 0.10f)).border(1.dp, t.copy(alpha = 0.25f), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), t)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = c.ink2, style = MaterialTheme.typography.bodySmall)
    }
}

/** A small pill label in the tone's colour. */
@Composable
fun Chip(text: String, tone: Tone = Tone.NEUTRAL, icon: ImageVector? = null) {
    val t = tone.color(Ghost.colors)
    Row(
        Modifier.clip(RoundedCornerShape(Radius.chip)).background(t.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(12.dp), t, false)
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = t, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** An endless thin progress circle. */
@Composable
fun Spinner(color: Color, modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier, color = color, strokeWidth = 2.dp)
}

/** A rounded horizontal meter; [progress] 0..1 of it is filled with [color]. */
@Composable
fun GlowBar(progress: Float, color: Color, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().clip(CircleShape).background(color.copy(alpha = 0.16f))) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().clip(CircleShape).background(color))
    }
}

/** A ring filled clockwise from the top by [progress] 0..1, with [content] centred inside. */
@Composable
fun RingProgress(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 4.dp,
    content: @Composable BoxScope.() -> Unit = {},
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize().padding(strokeWidth / 2)) {
            val stroke = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round)
            drawArc(color.copy(alpha = 0.16f), 0f, 360f, false, style = stroke)
            drawArc(color, -90f, 360f * progress.coerceIn(0f, 1f), false, style = stroke)
        }
        content()
    }
}

/** The number inside a ring and, under it, its unit. */
@Composable
fun RingLabel(text: String, sub: String?, large: Boolean = false) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text,
            style = (if (large) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium)
                .copy(fontFeatureSettings = "tnum"),
        )
        sub?.let { Text(it, color = Ghost.colors.ink3, style = MaterialTheme.typography.labelSmall) }
    }
}

/** Text that rolls the new value in from below whenever it changes. */
@Composable
fun RollingText(text: String, style: TextStyle = LocalTextStyle.current) {
    AnimatedContent(
        targetState = text,
        transitionSpec = { (slideInVertically { it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut()) },
    ) { Text(it, style = style) }
}

/** A country flag emoji drawn [size] tall. */
@Composable
fun FlagIcon(flag: String, size: Dp) {
    Text(flag, style = LocalTextStyle.current.copy(fontSize = with(LocalDensity.current) { size.toSp() }))
}

/** An amount in roubles, e.g. "199 ₽" or "1 250,5 ₽". */
fun rub(amount: Number): String =
    NumberFormat.getNumberInstance(Locale.forLanguageTag("ru")).apply { maximumFractionDigits = 2 }
        .format(amount.toDouble()) + " ₽"

/** Time left [ms] as a ring label and its unit: ("12", "дней"), ("5", "ч") under a day, ("0", "дней") when over. */
fun ringLeft(ms: Long): Pair<String, String> {
    val days = ms / 86_400_000L
    val hours = ms / 3_600_000L
    return when {
        ms <= 0 -> "0" to tr("дней")
        days >= 1 -> days.toString() to L10n.plural(days.toInt(), "день", "дня", "дней")
        hours >= 1 -> hours.toString() to tr("ч")
        else -> (ms / 60_000L).coerceAtLeast(1).toString() to tr("мин")
    }
}
