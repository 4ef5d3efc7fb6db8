/*
 * Sends one PCM speech segment to a batch HTTP endpoint on a background thread and reports the
 * result to a listener. translate wraps the audio with pcmToWav and builds the query with
 * buildUrl. It then loops: it waits a bounded time for connectivity through hasNetwork and
 * awaitNetwork, posts with a per-call timeout, and sorts each response into success, transient or
 * permanent. A successful JSON reply goes to TranslatorClient.deliverFinal, and failures reach
 * listener.onError. The companion derives the batch URL from a live gateway URL.
 */
package com.veltanix.translator.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Batch (HTTP-per-segment) transcribe+translate client.
 *
 * POSTs a PCM speech segment, wrapped as WAV, to the batch `/v1/transcribe`
 * endpoint and hands a successful JSON reply to [TranslatorClient.deliverFinal].
 * Transient failures are retried with bounded backoff until the attempt limit or
 * the per-segment total budget is spent.
 */
class BatchTranslateClient(
    private val context: Context,
    private val batchUrl: String,
    private val token: String,
    private val anonId: String,
    private val clientVer: String
) {
    /**
     * Every attempt and every segment reuses this one client, while translate adds a per-call
     * timeout on top of these socket limits.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // IPv4-first resolver.
        .dns(Ipv4FirstDns)
        .build()

    /**
     * POST the segment and retry on transient failures (network / 5xx / 429 / 408)
     * with bounded backoff, up to [MAX_ATTEMPTS] tries within [TOTAL_BUDGET_MS]. On
     * success delivers the final; on permanent failure or budget exhaustion calls
     * [TranslatorClient.Listener.onError]. [translateTo] optional 3rd direction.
     */
    fun translate(
        pcm: ByteArray,
        pairA: String,
        pairB: String,
        translateTo: String?,
        listener: TranslatorClient.Listener,
    ) {
        // translate returns at once, so all listener callbacks run on this worker thread.
        thread {
            val wav = pcmToWav(pcm)
            val media = "audio/wav".toMediaType()
            val url = buildUrl(pairA, pairB, translateTo)
            // The deadline is fixed once per segment on the monotonic clock, so wall-clock changes
            // do not stretch or shrink the budget.
            val deadline = SystemClock.elapsedRealtime() + TOTAL_BUDGET_MS
            var attempt = 0
            var lastErr = "unknown"
            while (attempt < MAX_ATTEMPTS && SystemClock.elapsedRealtime() < deadline) {
                // If offline, wait (bounded) for the network before trying.
                if (!hasNetwork()) {
                    // The wait is capped at whichever is smaller, the remaining budget or
                    // NETWORK_WAIT_MS. If the device is still offline afterwards, the attempt goes
                    // ahead anyway, and its IOException counts as a transient failure.
                    awaitNetwork((deadline - SystemClock.elapsedRealtime()).coerceAtMost(NETWORK_WAIT_MS))
                }
                val remainingMs = deadline - SystemClock.elapsedRealtime()
                // Examples: at the start 45 s remain, capped to 30. With 20.5 s left the result is
                // 20. With 1.8 s left, 1 is raised to the floor of 3.
                val timeoutSec = (remainingMs / 1000).coerceIn(3, PER_ATTEMPT_S)
                try {
                    val req = Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer $token")
                        .post(wav.toRequestBody(media))
                        .build()
                    val call = http.newCall(req)
                    // The call timeout bounds the whole exchange, including reading the body; a
                    // failure to set it is ignored.
                    try { call.timeout().timeout(timeoutSec, TimeUnit.SECONDS) } catch (_: Throwable) {}
                    call.execute().use { resp ->
                        val body = resp.body?.string() ?: ""
                        if (resp.isSuccessful) {
                            // A 2xx reply whose body is not a JSON object is treated as transient
                            // and retried as bad_json.
                            val json = try { JSONObject(body) } catch (_: Exception) { null }
                            if (json != null) { TranslatorClient.deliverFinal(json, listener); return@thread }
                            lastErr = "bad_json"
                        } else if (resp.code in 500..599 || resp.code == 429 || resp.code == 408) {
                            lastErr = "http_${resp.code}" // transient → retry
                        } else {
                            // Any other status, for example 400 or 401, ends the segment without a
                            // retry.
                            listener.onError("batch_http_${resp.code}") // permanent
                            return@thread
                        }
                    }
                } catch (e: IOException) {
                    lastErr = "net_${e.javaClass.simpleName}" // transient → retry
                } catch (e: Throwable) {
                    // Any non-IO throwable ends the segment, including one thrown while delivering
                    // the final.
                    listener.onError("batch_err_${e.javaClass.simpleName}")
                    return@thread
                }
                attempt++
                val left = deadline - SystemClock.elapsedRealtime()
                if (left <= 0) break
                // The pause grows with the attempt count (1 s, 3 s, 8 s, 18 s, then 40 s) and is
                // clipped to the budget left; an interrupted sleep is ignored.
                try { Thread.sleep(BACKOFF_MS[(attempt - 1).coerceAtMost(BACKOFF_MS.size - 1)].coerceAtMost(left)) }
                catch (_: Throwable) {}
            }
            // This is reached when attempts or time run out, and it carries the last transient
            // cause, for example batch_exhausted:http_503.
            listener.onError("batch_exhausted:$lastErr")
        }
    }

    /**
     * When translateTo is set it replaces pair entirely. The pair is joined with a comma, which
     * URL-encodes as %2C. token and clientVer are inserted without encoding.
     */
    private fun buildUrl(pairA: String, pairB: String, translateTo: String?): String {
        val anon = java.net.URLEncoder.encode(anonId, "UTF-8")
        val target = if (translateTo != null) "translate=${java.net.URLEncoder.encode(translateTo, "UTF-8")}"
        else "pair=${java.net.URLEncoder.encode("$pairA,$pairB", "UTF-8")}"
        return "$batchUrl?token=$token&$target&anon=$anon&client=veltanix-translator&ver=$clientVer"
    }

    /**
     * A missing ConnectivityManager or any exception counts as online, so the retry loop is never
     * blocked on a failed check.
     */
    private fun hasNetwork(): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) true
        else {
            val net = cm.activeNetwork
            val caps = net?.let { cm.getNetworkCapabilities(it) }
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    } catch (_: Throwable) { true }

    /** Block up to [maxWaitMs] polling for connectivity every 1.5 s. */
    private fun awaitNetwork(maxWaitMs: Long) {
        if (maxWaitMs <= 0) return
        val end = SystemClock.elapsedRealtime() + maxWaitMs
        while (SystemClock.elapsedRealtime() < end && !hasNetwork()) {
            // An interrupted sleep ends the wait early, and the caller then proceeds to an
            // attempt.
            try { Thread.sleep(1_500) } catch (_: Throwable) { return }
        }
    }

    /**
     * The header is 44 bytes, all little-endian, for 16 kHz mono 16-bit PCM. Example: 32000 bytes
     * of PCM (1 s) give a RIFF size of 32036 and a 32044-byte file.
     */
    private fun pcmToWav(pcm: ByteArray): ByteArray {
        val sampleRate = 16000; val byteRate = sampleRate * 2
        val totalDataLen = pcm.size + 36
        val out = ByteArrayOutputStream(44 + pcm.size)
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        fun i32(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff); out.write((v shr 16) and 0xff); out.write((v shr 24) and 0xff) }
        fun i16(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff) }
        ascii("RIFF"); i32(totalDataLen); ascii("WAVE")
        // The fmt chunk is 16 bytes long, with format code 1 (PCM) and 1 channel.
        ascii("fmt "); i32(16); i16(1); i16(1)
        // Block align is 2 bytes per frame and 16 bits per sample.
        i32(sampleRate); i32(byteRate); i16(2); i16(16)
        ascii("data"); i32(pcm.size)
        out.write(pcm)
        return out.toByteArray()
    }

    companion object {
        const val DEFAULT_BATCH =
            "https://speech-service.example/v1/transcribe"
        // How long a single segment may keep retrying before giving up.
        private const val TOTAL_BUDGET_MS = 45_000L
        private const val PER_ATTEMPT_S = 30L
        private const val MAX_ATTEMPTS = 5
        private const val NETWORK_WAIT_MS = 30_000L
        private val BACKOFF_MS = longArrayOf(1_000, 3_000, 8_000, 18_000, 40_000)

        /** Derive the sibling batch URL from a live gateway ws(s):// URL. */
        fun batchUrlFrom(gatewayUrl: String?): String {
            // A null or blank URL, or one without live-gateway, falls through to DEFAULT_BATCH.
            // Otherwise ws/wss become http/https and the host part is renamed. Everything from
            // /v1/live or /live onward, including any query, is cut off before /v1/transcribe is
            // appended.
            val w = gatewayUrl?.trim().orEmpty()
            if (w.contains("live-gateway")) {
                return w.replace("wss://", "https://").replace("ws://", "http://")
                    .replace("live-gateway", "transcribe-batch")
                    .substringBefore("/v1/live").substringBefore("/live")
                    .plus("/v1/transcribe")
            }
            return DEFAULT_BATCH
        }
    }
}
