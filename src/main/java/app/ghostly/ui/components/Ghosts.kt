/*
 * Draws the mascot as one solid silhouette in the night palette's ghost tone: a domed body with a
 * scalloped hem and two arms. GhostRig's squish flattens it and its waves raise the arms.
 * nightGhost puts the page's ghost into a box, hands hover and press to the shared NightState and
 * pokes the rig on a click; GhostMark is the small still or gently floating mark.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

import app.ghostly.ui.Tab
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.Motion

/** The one night state that every ghost and the room share. */
internal val sharedNight = NightState()

/** The silhouette in a unit square: the domed, scalloped body; the arms are drawn apart so they can wave. */
private val unitMascot = MascotShape(
    body = Path().apply {
        moveTo(0.22f, 0.50f)
        arcTo(Rect(0.22f, 0.12f, 0.78f, 0.68f), 180f, 180f, false)
        lineTo(0.78f, 0.86f)
        quadraticTo(0.72f, 0.96f, 0.65f, 0.86f)
        quadraticTo(0.57f, 0.78f, 0.50f, 0.86f)
        quadraticTo(0.43f, 0.96f, 0.35f, 0.86f)
        quadraticTo(0.28f, 0.78f, 0.22f, 0.86f)
        close()
    },
    flames = emptyList(),
)

/** One arm as an oval hanging from the shoulder at the origin. */
private val unitArm = Path().apply { addOval(Rect(-0.05f, -0.03f, 0.10f, 0.16f)) }

/**
 * Draws the mascot to fill the scope in [tone]. [squish] 0..1 flattens and widens it from the hem,
 * [waveL]/[waveR] 0..1 raise the arms, [lift] moves it up by that share of its height.
 */
internal fun DrawScope.drawMascot(tone: Color, squish: Float, waveL: Float, waveR: Float, lift: Float) {
    val s = minOf(size.width, size.height)
    translate((size.width - s) / 2f, (size.height - s) / 2f - lift * s) {
        scale(1f + 0.12f * squish, 1f - 0.18f * squish, Offset(s / 2f, s * 0.9f)) {
            scale(s, s, Offset.Zero) {
                drawPath(unitMascot.body, tone)
                unitMascot.flames.forEach { drawPath(it, tone) }
                translate(0.24f, 0.52f) { rotate(20f + 120f * waveL, Offset.Zero) { drawPath(unitArm, tone) } }
                translate(0.76f, 0.52f) { rotate(-20f - 120f * waveR, Offset.Zero) { drawPath(unitArm, tone) } }
            }
        }
    }
}

/**
 * Draws the ghost of [page] in this box and registers its home rect under [slot]. While its page is
 * the shown one it owns the shared rig: hover and press go to the rig, and a click pokes it.
 */
fun Modifier.nightGhost(page: Tab, slot: Any): Modifier = composed {
    val night = sharedNight
    val rig = night.rig
    val accent = Ghost.colors.accent
    val tone = remember(accent) { NightPalette(accent).ghostTone }
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    val hovered = interaction.collectIsHoveredAsState()
    val pressed = interaction.collectIsPressedAsState()
    LaunchedEffect(page) { night.page = page }
    val mine = night.page == page
    LaunchedEffect(mine) {
        snapshotFlow { hovered.value to pressed.value }.collect { syncNightGhost(mine, night, hovered, pressed) }
    }
    DisposableEffect(slot) { onDispose { night.ghosts.remove(slot) } }
    onGloballyPositioned { night.ghosts[slot] = it.boundsInRoot() }
        .hoverable(interaction)
        .clickable(interaction, indication = null) { rig.poke(scope, reduce = false) }
        .drawBehind {
            val lift = if (rig.hover) 0.04f else 0f
            drawMascot(tone, rig.squish.value, rig.waveL.value, rig.waveR.value, lift)
        }
}

/** The mascot as a mark; when [animate] is set it floats gently, higher the more [energy] 0..1. */
@Composable
fun GhostMark(modifier: Modifier = Modifier, energy: Float = 0f, animate: Boolean = true) {
    val accent = Ghost.colors.accent
    val tone = remember(accent) { NightPalette(accent).ghostTone }
    val float = if (animate) {
        rememberInfiniteTransition().animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = Motion.ease), RepeatMode.Reverse))
    } else null
    Canvas(modifier) {
        drawMascot(tone, 0f, 0f, 0f, (float?.value ?: 0f) * (0.03f + 0.05f * energy))
    }
}
