// Stand-in for sherpa-onnx's Vad (com.k2fsa.sherpa.onnx), which no registry serves: only the members
// the app calls. It loads the model asset like the real one, but decides speech or not from each
// window's energy (RMS), with the config's minimum speech/silence durations as hysteresis.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

class Vad(assetManager: AssetManager? = null, var config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val window = FloatArray(silero.windowSize)
    private var fill = 0
    private val minSpeechWindows = windowsFor(silero.minSpeechDuration)
    private val minSilenceWindows = windowsFor(silero.minSilenceDuration)
    private val maxSpeechWindows = windowsFor(silero.maxSpeechDuration)
    private var speechRun = 0
    private var silenceRun = 0
    private var inSpeech = false
    private var segment = ArrayList<Float>()
    private val segments = ArrayDeque<FloatArray>()

    init {
        // The model file must be there, as with the real engine; its content is not read.
        if (assetManager != null) assetManager.open(silero.model).close()
    }

    fun acceptWaveform(samples: FloatArray) {
        for (s in samples) {
            window[fill++] = s
            if (fill == window.size) {
                fill = 0
                onWindow()
            }
        }
    }

    fun isSpeechDetected(): Boolean = inSpeech

    fun empty(): Boolean = segments.isEmpty()

    fun clear() {
        segments.clear()
    }

    fun release() {
        segments.clear()
        segment = ArrayList()
    }

    private fun onWindow() {
        var sum = 0.0
        for (s in window) sum += (s * s).toDouble()
        val rms = sqrt(sum / window.size)
        // A speech "probability" from energy: 0.5 at an RMS of 0.02 (about -34 dBFS).
        val speech = rms / (rms + ENERGY_AT_HALF) >= silero.threshold
        if (speech) { speechRun++; silenceRun = 0 } else { silenceRun++; speechRun = 0 }
        if (!inSpeech && speechRun >= minSpeechWindows) inSpeech = true
        if (inSpeech) {
            for (s in window) segment.add(s)
            if (silenceRun >= minSilenceWindows || segment.size >= maxSpeechWindows * window.size) {
                inSpeech = false
                segments.addLast(segment.toFloatArray())
                segment = ArrayList()
            }
        }
    }

    private fun windowsFor(seconds: Float): Int =
        maxOf(1, (seconds * config.sampleRate / silero.windowSize).toInt())

    private companion object {
        const val ENERGY_AT_HALF = 0.02
    }
}
