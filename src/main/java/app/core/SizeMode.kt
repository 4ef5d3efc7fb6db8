package app.core

import app.livespeech.LiveSpeechSession.State
import com.veltanix.translator.R

/**
 * Sizes of the main screen's rows and buttons for the screen's height, and the descriptions of its
 * state-dependent controls.
 */
object SizeMode {
    class Spec(
        val paddingHorizontal: Int,
        val paddingTop: Int,
        val paddingBottom: Int,
        val buttonSize: Int,
        val waveformHeight: Int,
        val showLockBadge: Boolean,
    )

    private val compact = Spec(8, 4, 4, 56, 40, false)
    private val regular = Spec(16, 8, 8, 72, 56, true)

    /** Screens lower than 600 dp get the compact sizes. */
    fun sizeSpec(screenHeightDp: Int): Spec = if (screenHeightDp < 600) compact else regular

    /** The language row can be used only while idle. */
    fun isVisibleFor(state: State): Boolean = state == State.IDLE

    fun descriptionRes(state: State): Int = when (state) {
        State.IDLE -> R.string.mic_start
        State.RECORDING -> R.string.mic_stop
        State.WAITING -> R.string.mic_cancel
    }

    fun autoSpeakDescriptionRes(active: Boolean): Int = if (active) R.string.tts_auto_on else R.string.tts_auto_off
}
