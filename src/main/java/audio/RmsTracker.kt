package audio

import kotlin.math.sqrt

/**
 * Tracks how much of a capture was speech, from the RMS of each little-endian PCM16 mono chunk
 * at 16 kHz (32 bytes per ms). A chunk whose RMS reaches [SPEECH_RMS] counts as speech.
 */
class RmsTracker {
    @Volatile private var speechBytes = 0L

    fun accumulate(pcm: ByteArray) {
        var sum = 0.0
        var count = 0
        var i = 0
        while (i + 1 < pcm.size) {
            val s = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            sum += (s * s).toDouble()
            count++
            i += 2
        }
        if (count == 0) return
        if (sqrt(sum / count) >= SPEECH_RMS) speechBytes += pcm.size
    }

    /** Milliseconds of the chunks counted as speech. */
    fun speechMs(): Int = (speechBytes / 32).toInt()

    companion object {
        /** About -36 dBFS, the level of the energy gate in [SpeechDetector]. */
        const val SPEECH_RMS = 500.0
    }
}
