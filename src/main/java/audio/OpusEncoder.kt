package audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * Incremental PCM16 → Opus frame encoding for streaming dictation.
 *
 * Lifecycle: create per utterance. Call [encode] with mic chunks as they
 * arrive. Call [flush] at the end to flush EOS and collect the trailing
 * frames. Call [release] when the encoder is no longer needed; using after
 * release is a no-op.
 *
 * Format assumptions:
 *   - 16 kHz mono int16 by default (channels param defaults to 1).
 *   - Frame size: 20 ms per frame (frameBytes = sampleRate/50 * bytesPerSample
 *     bytes). Mic chunks can be any size — partial frames at chunk boundaries
 *     are buffered until enough bytes accumulate.
 */
class OpusEncoder private constructor(
    private val codec: MediaCodec,
    private val sampleRate: Int,
    private val channels: Int,
) {
    /**
     * Samples are 16-bit, so each channel takes two bytes.
     */
    private val bytesPerSample = channels * 2
    private val frameSamples = sampleRate / 50
    /**
     * At 16 kHz mono this is 320 samples, or 640 bytes per 20 ms frame.
     */
    private val frameBytes = frameSamples * bytesPerSample

    private val info = MediaCodec.BufferInfo()
    private var ptsUs = 0L
    private val residual = ByteArrayOutputStream()
    private var released = false
    private var eosQueued = false

    /**
     * Feed PCM bytes; returns any complete Opus frames produced by the codec
     * since the last call. Bytes less than a frame are buffered internally
     * until they fill one. Safe to call with any size including 0.
     */
    @Synchronized
    fun encode(pcm: ByteArray): List<ByteArray> {
        // Empty input returns nothing and leaves the buffered bytes alone.
        if (released || pcm.isEmpty()) return emptyList()
        val out = mutableListOf<ByteArray>()
        try {
            residual.write(pcm)
            // Leftover bytes from the previous call come first, so frames span chunk boundaries in
            // order.
            val buffered = residual.toByteArray()
            residual.reset()
            var idx = 0
            while (buffered.size - idx >= frameBytes) {
                feedFrame(buffered, idx, frameBytes, eos = false)
                idx += frameBytes
                // Output is pulled after every queued frame so the codec keeps freeing input
                // buffers.
                drainInto(out)
            }
            // At most frameBytes-1 bytes stay buffered after each call.
            if (idx < buffered.size) {
                residual.write(buffered, idx, buffered.size - idx)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "encode failed: ${t.message}")
        }
        return out
    }

    /**
     * Flush trailing bytes (padded with silence to fill the final frame),
     * queue BUFFER_FLAG_END_OF_STREAM, and drain remaining frames.
     */
    @Synchronized
    fun flush(): List<ByteArray> {
        if (released) return emptyList()
        val out = mutableListOf<ByteArray>()
        try {
            val remainder = residual.toByteArray()
            residual.reset()
            // After encode the remainder is always shorter than one frame, so here it is either
            // empty or gets padded.
            val padded = if (remainder.isEmpty()) {
                ByteArray(0)
            } else if (remainder.size < frameBytes) {
                // copyOf pads with zero bytes, which is silence in PCM16.
                remainder.copyOf(frameBytes)  // zero-padded
            } else {
                remainder
            }
            if (padded.isNotEmpty()) {
                feedFrame(padded, 0, padded.size.coerceAtMost(frameBytes), eos = true)
            } else {
                // With no pending audio, an empty input buffer carries the end-of-stream flag.
                queueEos()
            }
            // Keep draining for up to 500 ms, until the codec hands back end of stream.
            val deadline = System.currentTimeMillis() + 500
            // This loop is bounded to 500 ms. It ends early once end of stream arrives.
            while (System.currentTimeMillis() < deadline) {
                if (!drainInto(out)) break
            }
        } catch (t: Throwable) {
            Log.w(TAG, "drain failed: ${t.message}")
        }
        return out
    }

    /**
     * release shares the lock with encode and flush, so the codec is never stopped in the middle
     * of either call.
     */
    @Synchronized
    fun release() {
        if (released) return
        released = true
        // stop can throw in some codec states. Errors are swallowed so that release still runs.
        try { codec.stop() } catch (_: Throwable) {}
        try { codec.release() } catch (_: Throwable) {}
    }

    private fun feedFrame(src: ByteArray, off: Int, len: Int, eos: Boolean) {
        // The timeout is in microseconds, so this waits up to 8 ms for an input buffer.
        val inIdx = codec.dequeueInputBuffer(8_000)
        if (inIdx < 0) return
        val buf = codec.getInputBuffer(inIdx) ?: return
        buf.clear()
        buf.put(src, off, len)
        val flags = if (eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
        codec.queueInputBuffer(inIdx, 0, len, ptsUs, flags)
        // The timestamp advances by the audio just queued: 640 bytes mono is 320 samples, which is
        // 20,000 µs.
        ptsUs += (len.toLong() / bytesPerSample) * 1_000_000L / sampleRate
        if (eos) eosQueued = true
    }

    private fun queueEos() {
        // Only one end-of-stream is ever queued.
        if (eosQueued) return
        val inIdx = codec.dequeueInputBuffer(8_000)
        if (inIdx < 0) return
        codec.queueInputBuffer(inIdx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        eosQueued = true
    }

    /**
     * Pull any frames the codec has produced into [out]. Returns false once
     * EOS was reached, true otherwise.
     * Skips CODEC_CONFIG buffers; preserves regular frame buffers.
     */
    private fun drainInto(out: MutableList<ByteArray>): Boolean {
        while (true) {
            // A timeout of 0 means this never blocks.
            val outIdx = codec.dequeueOutputBuffer(info, 0)
            if (outIdx < 0) return true  // INFO_TRY_AGAIN_LATER or format-changed
            val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
            val endOfStream = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
            val buf = codec.getOutputBuffer(outIdx)
            // Codec-config buffers carry setup data, not audio frames, so they are released
            // without being returned.
            if (buf != null && info.size > 0 && !isConfig) {
                val frame = ByteArray(info.size)
                buf.position(info.offset)
                buf.get(frame, 0, info.size)
                out.add(frame)
            }
            // Every dequeued buffer goes back to the codec, including skipped ones.
            codec.releaseOutputBuffer(outIdx, false)
            if (endOfStream) return false
        }
    }

    companion object {
        private const val TAG = "StreamingOpusEnc"
        private const val MIME_OPUS = MediaFormat.MIMETYPE_AUDIO_OPUS

        /**
         * Create an encoder configured for Opus at [bitrateBps] (16 kHz mono by
         * default). Returns null on Android < 10 or when the codec can't be
         * created or configured.
         */
        fun create(
            sampleRate: Int = 16_000,
            channels: Int = 1,
            bitrateBps: Int = 24_000,
        ): OpusEncoder? {
            // API 29 is Android 10.
            if (Build.VERSION.SDK_INT < 29) return null
            var created: MediaCodec? = null
            return try {
                val format = MediaFormat.createAudioFormat(MIME_OPUS, sampleRate, channels).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps)
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    // 64 KiB is far above one 640-byte frame.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
                }
                val enc = MediaCodec.createEncoderByType(MIME_OPUS).also { created = it }
                enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                enc.start()
                OpusEncoder(enc, sampleRate, channels)
            } catch (t: Throwable) {
                Log.w(TAG, "create failed: ${t.message}")
                created?.release()
                null
            }
        }
    }
}
