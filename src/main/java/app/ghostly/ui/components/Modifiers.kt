/*
 * Modifiers shared by the screens: hoverSound (hand cursor and a short generated tick when the
 * pointer enters), pressScale (shrinks while pressed) and appear (fades and lifts a block in, one
 * index after another). The tick is a tone synthesised in memory and played through
 * javax.sound.sampled on a background thread; without an audio line it stays silent.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.delay

import app.ghostly.ui.theme.Motion

/** Hand cursor over the element and a short tick each time the pointer enters it. */
fun Modifier.hoverSound(): Modifier = pointerHoverIcon(PointerIcon.Hand).pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            if (awaitPointerEvent().type == PointerEventType.Enter) HoverTick.play()
        }
    }
}

/** Shrinks the element to [scale] while [interaction] reports a press. */
fun Modifier.pressScale(interaction: InteractionSource, scale: Float): Modifier = composed {
    val pressed by interaction.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed) scale else 1f)
    graphicsLayer { scaleX = s; scaleY = s }
}

/** Fades the element in and lifts it 12 dp into place when it first appears, 60 ms later per [index]. */
fun Modifier.appear(index: Int): Modifier = composed {
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(index * 60L)
        shown.animateTo(1f, tween(380, easing = Motion.ease))
    }
    graphicsLayer {
        alpha = shown.value
        translationY = (1f - shown.value) * 12.dp.toPx()
    }
}

/** The hover tick: 30 ms of a fading 1.6 kHz tone, played off the UI thread. */
private object HoverTick {
    private const val RATE = 44_100f
    private val format = AudioFormat(RATE, 16, 1, true, false)

    /** 16-bit little-endian mono samples of the tick. */
    private val pcm: ByteArray = run {
        val n = (RATE * 0.03f).toInt()
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            val t = i / RATE
            val v = (sin(2 * PI * 1600 * t) * exp(-t * 160.0) * 0.18 * Short.MAX_VALUE).toInt()
            out[i * 2] = v.toByte()
            out[i * 2 + 1] = (v shr 8).toByte()
        }
        out
    }

    private val player = Executors.newSingleThreadExecutor { r -> Thread(r, "hover-tick").apply { isDaemon = true } }

    /** Set once no audio line could be opened; the tick is then skipped for good. */
    @Volatile private var mute = false

    fun play() {
        if (mute) return
        player.execute {
            try {
                val clip = AudioSystem.getClip()
                clip.addLineListener { if (it.type == LineEvent.Type.STOP) clip.close() }
                clip.open(format, pcm, 0, pcm.size)
                clip.start()
            } catch (_: Throwable) {
                mute = true
            }
        }
    }
}
