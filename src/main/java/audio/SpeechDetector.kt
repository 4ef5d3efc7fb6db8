package audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.TenVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

/**
 * On-device VAD for hands-free turn control during dictation:
 *
 *  - **500 ms silence** → [onPause]: caller flushes the recognizer buffer so each
 *    utterance transcribes independently.
 *  - **3 s silence** → [onAutoStop]: dictation stops. Without any speech at all the
 *    stop comes after [NO_SPEECH_STOP_MS].
 *  - A fresh burst of ≥[MIN_NEW_SPEECH_MS] speech re-arms the 500 ms pause. Shorter
 *    bursts don't trigger another flush.
 *
 * Prefers the Silero VAD; falls back to an RMS gate if it can't be loaded or keeps
 * failing, so a model-asset problem degrades hands-free control instead of killing
 * the session.
 */
class SpeechDetector(
    context: Context,
    private val onPause: () -> Unit,
    private val onAutoStop: () -> Unit,
    /** Fires with true once trailing silence passes [FINISHING_AT_MS] and with
     *  false if speech resumes afterwards. Gives a heads-up before the
     *  auto-stop at [SILENCE_STOP_MS]. */
    private val onFinishing: (Boolean) -> Unit,
) {
    /**
     * Coarse VAD-driven phase signal. [SPEECH] while speech is detected; [PAUSE]
     * on silence; [FLUSHED] once the pause flush has fired; [FINISHING] once the
     * silence reaches [FINISHING_AT_MS].
     */
    enum class Phase { SPEECH, PAUSE, FLUSHED, FINISHING }
    @Volatile var phase: Phase = Phase.SPEECH
        private set

    private val main = Handler(Looper.getMainLooper())

    private val vad: Vad? = try {
        Vad(
            context.assets,
            VadModelConfig(
                sileroVadModelConfig = SileroVadModelConfig(
                    model = "silero_vad.onnx",
                    threshold = 0.5f,
                    minSilenceDuration = 0.25f,
                    minSpeechDuration = 0.10f,
                    windowSize = WINDOW_SAMPLES,
                    maxSpeechDuration = 30f,
                ),
                tenVadModelConfig = TenVadModelConfig(),
                sampleRate = 16000,
                numThreads = 1,
                provider = "cpu",
                debug = false,
            ),
        )
    } catch (t: Throwable) {
        null
    }

    private val window = FloatArray(WINDOW_SAMPLES)
    private var windowFill = 0
    private var silenceMs = 0
    /** Speech accumulated since the last flush — the re-arm gate for the next pause. */
    private var speechMsSinceFlush = 0
    /** Speech since the last flush, published to [statsLine] and [canReuse]. */
    @Volatile private var speechSinceFlushSnapshot = 0
    @Volatile private var totalVoicedMs = 0
    @Volatile private var flushCount = 0
    private var pauseFired = false
    private var everSpeech = false
    private var finishingShown = false
    @Volatile private var stopFired = false
    @Volatile private var released = false
    @Volatile private var vadDead = false
    private var vadErrorStreak = 0
    @Volatile private var vadErrorsTotal = 0

    /** Engine currently making the speech/silence calls (“silero” or “energy”). */
    val engine: String get() = if (vad != null && !vadDead) "silero" else "energy"
    /** Rolling diagnostics. */
    fun statsLine(): Map<String, Any> = mapOf(
        "engine" to engine,
        "voicedMs" to totalVoicedMs,
        "voicedSinceFlushMs" to speechSinceFlushSnapshot,
        "flushes" to flushCount,
        "vadErrors" to vadErrorsTotal,
    )

    /**
     * True when a flush has happened and at most [REUSE_MAX_SPEECH_MS] of speech
     * followed it.
     */
    fun canReuse(): Boolean = flushCount > 0 && speechSinceFlushSnapshot <= REUSE_MAX_SPEECH_MS

    /** Accepts little-endian int16 mic frames (any size). Fires callbacks on the
     *  main thread. No-op after [release] or [stopFired]. */
    fun feed(pcm16: ByteArray) {
        if (released || stopFired) return
        var i = 0
        while (i + 1 < pcm16.size) {
            // The low byte is masked and the high byte keeps its sign, so 0x00,0x80 decodes to
            // -32768 and scales to -1.0f.
            val s = (pcm16[i].toInt() and 0xFF) or (pcm16[i + 1].toInt() shl 8)
            window[windowFill++] = s / 32768f
            i += 2
            // Each window is 512 samples. One call may complete several windows or none, and
            // leftover samples wait for the next call.
            if (windowFill == WINDOW_SAMPLES) {
                windowFill = 0
                onWindow(window)
                // Once stopped, the rest of this frame's bytes are discarded.
                if (released || stopFired) return
            }
        }
    }

    /**
     * Every window counts as 32 ms. 500 ms of silence takes 16 windows, 700 ms of speech takes 22,
     * 2 s takes 63, 3 s takes 94 and 8 s takes 250.
     */
    private fun onWindow(w: FloatArray) {
        if (detectSpeech(w)) {
            silenceMs = 0
            // A speech window resets silence and clears pauseFired, so the next silence can flush
            // again once 700 ms of new speech has built up.
            speechMsSinceFlush += WINDOW_MS
            speechSinceFlushSnapshot = speechMsSinceFlush
            totalVoicedMs += WINDOW_MS
            everSpeech = true
            pauseFired = false
            phase = Phase.SPEECH
            if (finishingShown) { finishingShown = false; main.post { if (!released) onFinishing(false) } }
            return
        }
        silenceMs += WINDOW_MS
        // Before any speech the silence is just idle mic time — don't run the
        // pause machinery, but still enforce the no-speech stop timeout.
        if (!everSpeech) {
            phase = Phase.PAUSE
            if (silenceMs >= NO_SPEECH_STOP_MS) fireStop()
            return
        }
        // A pause after less than 700 ms of new speech does not flush. That speech keeps counting
        // toward the next pause.
        if (!pauseFired && silenceMs >= PAUSE_FLUSH_MS && speechMsSinceFlush >= MIN_NEW_SPEECH_MS) {
            pauseFired = true
            flushCount++
            speechMsSinceFlush = 0
            speechSinceFlushSnapshot = 0
            // Callbacks run later on the main thread and are skipped if release happened in
            // between.
            main.post { if (!released) onPause() }
        }
        if (!finishingShown && silenceMs >= FINISHING_AT_MS) {
            finishingShown = true
            main.post { if (!released) onFinishing(true) }
        }
        // Phase ladder, evaluated AFTER the flush branch above so we flip to
        // FLUSHED in the same window as onPause fires.
        phase = when {
            // FINISHING outranks FLUSHED, so after 2 s of silence the phase stays FINISHING until
            // speech returns.
            silenceMs >= FINISHING_AT_MS -> Phase.FINISHING
            pauseFired -> Phase.FLUSHED
            else -> Phase.PAUSE
        }
        // fireStop ignores repeat calls, and feed ignores all input after it.
        if (silenceMs >= SILENCE_STOP_MS) fireStop()
    }

    /** Silero when available; RMS-energy fallback otherwise (or after repeated
     *  VAD failures mid-session). */
    private fun detectSpeech(w: FloatArray): Boolean {
        val detector = vad
        if (detector != null && !vadDead) {
            try {
                detector.acceptWaveform(w)
                // Queued speech segments are thrown away; only the live speech flag is used.
                if (!detector.empty()) detector.clear()
                val speech = detector.isSpeechDetected()
                vadErrorStreak = 0
                return speech
            } catch (t: Throwable) {
                // Three failures in a row switch the session to the energy gate for good. Any
                // success in between resets the streak.
                vadErrorsTotal++
                vadErrorStreak++
                if (vadErrorStreak >= VAD_ERRORS_MAX) vadDead = true
            }
        }
        // This is also reached for a window whose VAD call just threw, so every window still gets
        // a decision.
        return energySpeech(w)
    }

    // Energy gate state (normalized RMS).
    private var noiseFloor = 0.004f
    private fun energySpeech(w: FloatArray): Boolean {
        var sum = 0.0
        for (s in w) sum += (s * s).toDouble()
        val rms = kotlin.math.sqrt(sum / w.size).toFloat()
        // With the starting floor of 0.004, the threshold is 0.004*2.5+0.006 = 0.016 RMS.
        val speech = rms > noiseFloor * 2.5f + 0.006f
        // The floor adapts only on non-speech windows, moving 5% per window, so speech cannot
        // raise it.
        if (!speech) noiseFloor = noiseFloor * 0.95f + rms * 0.05f
        return speech
    }

    private fun fireStop() {
        if (stopFired) return
        stopFired = true
        main.post { if (!released) onAutoStop() }
    }

    fun release() {
        // Posted callbacks check this flag when they run, so none start after release.
        released = true
        // Errors from releasing the VAD are ignored.
        runCatching { vad?.release() }
    }

    companion object {
        /** Trailing-silence threshold that flushes the recognizer. */
        const val PAUSE_FLUSH_MS = 500
        /** Minimum fresh speech before the next pause may re-arm its flush. */
        const val MIN_NEW_SPEECH_MS = 700
        const val SILENCE_STOP_MS = 3000
        const val NO_SPEECH_STOP_MS = 8000
        /** Silence at which [onFinishing] fires; the auto-stop fires at
         *  [SILENCE_STOP_MS]. */
        const val FINISHING_AT_MS = 2000
        /** Flush-point reuse is permitted only when at most this much speech followed the flush. */
        const val REUSE_MAX_SPEECH_MS = 100
        /**
         * 512 samples at 16 kHz is 32 ms, and WINDOW_MS must match it.
         */
        private const val WINDOW_SAMPLES = 512  // 32 ms @ 16 kHz
        private const val WINDOW_MS = 32
        private const val VAD_ERRORS_MAX = 3
    }
}
