/*
 * Streams 16 kHz mono 16-bit microphone audio to a callback from one background thread. start
 * opens and starts the recorder, then the worker reads 1280-byte chunks until the volatile running
 * flag clears or a read returns an error. stop clears that flag, waits briefly for the worker,
 * then stops and releases the recorder.
 */
package audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Captures 16 kHz mono PCM16 from the phone mic and streams small frames (~40 ms)
 * to [onPcm]. Records from [MediaRecorder.AudioSource.VOICE_RECOGNITION].
 */
class AudioCapture(private val onPcm: (ByteArray) -> Unit) {

    @Volatile private var running = false
    private var record: AudioRecord? = null
    private var worker: Thread? = null

    val sampleRate = 16000
    private val channelMask = AudioFormat.CHANNEL_IN_MONO
    private val encoding = AudioFormat.ENCODING_PCM_16BIT
    private val frameBytes = 1280 // 640 samples * 2 bytes = 40 ms at 16 kHz

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        if (running) return true
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding)
        if (minBuf <= 0) return false
        // A 4096-byte floor holds 2048 samples, about 128 ms at 16 kHz.
        val bufSize = max(minBuf, 4096)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            sampleRate, channelMask, encoding, bufSize,
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return false
        }
        record = rec
        // Set before the thread starts so its loop doesn't exit at once.
        running = true
        rec.startRecording()
        worker = thread(name = "veltanix-mic") {
            val buf = ByteArray(frameBytes)
            while (running) {
                val n = rec.read(buf, 0, buf.size)
                // buf is reused on the next read, so each callback gets its own copy; a short read
                // copies only n bytes.
                if (n > 0) onPcm(if (n == buf.size) buf.copyOf() else buf.copyOf(n))
                else if (n < 0) break
            }
        }
        return true
    }

    fun stop() {
        running = false
        // Waits at most 500 ms before the recorder is stopped.
        try { worker?.join(500) } catch (_: InterruptedException) {}
        worker = null
        record?.let {
            try { it.stop() } catch (_: IllegalStateException) {}
            it.release()
        }
        record = null
    }
}
