package com.veltanix.translator.net

import android.os.Handler
import android.os.Looper
import com.veltanix.translator.audio.StreamingOpusEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.toByteString
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class TranslatorClient(
    private val anonId: String,
    private val gatewayBase: String = DEFAULT_GATEWAY,
    // Auth token query param; defaults to "testbed".
    private val token: String = "testbed",
    // Performance speed preference ("econom" default / "fast").
    private val speed: String = SPEED_ECONOM
) {
    interface Listener {
        fun onReady(partials: Boolean, route: String?)
        fun onPartial(original: String, sourceName: String, translations: List<Pair<String, String>>, server: JSONObject) {}
        fun onFinal(original: String, sourceName: String, translations: List<Pair<String, String>>, server: JSONObject)
        fun onError(reason: String)
        fun onWorking(elapsedMs: Long) {}
        fun onOpen() {}
        fun onClose(code: Int, reason: String) {}
        fun onRetry(attempt: Int, reason: String) {}
    }

    @Volatile private var ws: WebSocket? = null
    private var listenerRef: Listener? = null

    // Streaming Opus encoder — one stateful encoder for the whole connection.
    // Null → PCM fallback.
    @Volatile private var opus: StreamingOpusEncoder? = null
    @Volatile private var done = false
    @Volatile private var ended = false

    // Ordered outbound audio frame buffer + its flush cursor. Both are only
    // touched inside `synchronized(frames)`.
    private val frames = ArrayList<ByteString>()
    /**
     * This is the index of the next frame to send on the current socket. It stays within
     * 0..frames.size.
     */
    private var flushed = 0

    // Bounded retry: reconnect when a socket dies before it opened. Buffered
    // frames are replayed on each socket's onOpen.
    private var retries = 0
    // Handshake watchdog: a socket that neither opens nor fails is dropped
    // once it stalls, so the session never hangs.
    private val watchdog = Handler(Looper.getMainLooper())
    /**
     * It is written by finish() on the caller's thread and read by flushFrames() on OkHttp's
     * thread.
     */
    @Volatile private var endMsg = END_MSG

    private val http: OkHttpClient get() = sharedClient()

    fun open(pairA: String, pairB: String, listener: Listener) {
        // Resetting the state here lets one instance be reused for a new session after close().
        done = false; connected = false; ended = false; retries = 0; flushed = 0
        synchronized(frames) { frames.clear() }   // fresh session → fresh buffer
        listenerRef = listener
        opus = StreamingOpusEncoder.create() // null → PCM fallback
        val codec = if (opus != null) "opus" else "pcm"
        val pair = java.net.URLEncoder.encode("$pairA,$pairB", "UTF-8")
        val anon = java.net.URLEncoder.encode(anonId, "UTF-8")
        wsUrl = "$gatewayBase?token=$token&rate=16000&codec=$codec&pair=$pair&speed=$speed&anon=$anon&client=veltanix-translator&ver=1.59"
            .replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        connect()
    }
    private var wsUrl = ""

    // Arm ONE socket for the current retry level. onOpen flushes the buffer and
    // notifies the listener; failure reconnects until MAX_RETRIES, then surfaces
    // the formatted reason (retry state resets in open()).
    private fun connect() {
        if (done) return
        // The cursor goes back to 0 so the new socket gets the whole buffer from the first frame,
        // not just what the dead socket missed.
        connected = false; flushed = 0
        val req = Request.Builder().url(wsUrl).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Each retry swaps in a new socket, so callbacks from a replaced socket fail this
                // identity check and are ignored.
                if (done || webSocket !== ws) return
                connected = true; watchdog.removeCallbacksAndMessages(null)
                flushFrames()   // replay everything buffered during the retry window
                listenerRef?.onOpen()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (done || webSocket !== ws) return
                try {
                    val msg = JSONObject(text)
                    when (msg.optString("event")) {
                        "ready" -> listenerRef?.onReady(msg.optBoolean("partials", true), msg.optString("route").ifEmpty { null })
                        "working" -> listenerRef?.onWorking(msg.optLong("elapsedMs", -1))
                        "partial" -> listenerRef?.let { l -> parseResult(msg).let { l.onPartial(it.first, it.second, it.third, msg) } }
                        "final" -> {
                            // Setting done first stops retries, the watchdog and later messages
                            // from this socket.
                            done = true; watchdog.removeCallbacksAndMessages(null)
                            listenerRef?.let { emitFinal(msg, it) }
                        }
                        "error" -> {
                            done = true; watchdog.removeCallbacksAndMessages(null)
                            listenerRef?.onError(msg.optString("reason").ifEmpty { "error" })
                        }
                    }
                } catch (e: Exception) { done = true; listenerRef?.onError("bad_message") }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // This is not gated on done, so the close is still reported after a final or
                // error.
                if (webSocket === ws) listenerRef?.onClose(code, reason)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (done || webSocket !== ws) return
                // Only a socket that never opened is retried. Once it has opened, any failure ends
                // the session with an error.
                if (!connected && retries < MAX_RETRIES) {
                    reconnect("fail:${failReason(t, response)}")   // dropped before the socket opened
                } else {
                    done = true; watchdog.removeCallbacksAndMessages(null)
                    listenerRef?.onError(failReason(t, response))
                }
            }
        })
        watchdog.removeCallbacksAndMessages(null)
        // The watchdog runs on the main looper, and only one timeout is pending at a time because
        // the previous one is cleared first. At 6 s it fires before OkHttp's 12 s connect timeout.
        watchdog.postDelayed(::onHandshakeTimeout, HANDSHAKE_TIMEOUT_MS)
    }

    // A connect that neither opened nor failed inside the window is retried
    // through the same bounded path as a failure.
    private fun onHandshakeTimeout() {
        if (done || connected) return
        if (retries < MAX_RETRIES) {
            reconnect("handshake_timeout")
        } else {
            done = true; listenerRef?.onError("connect_timeout")
        }
    }

    // Replace the dead socket with a fresh one and report the attempt.
    // Buffered frames replay on the next onOpen.
    private fun reconnect(why: String) {
        if (done) return
        // Failures and handshake timeouts share this counter. With MAX_RETRIES = 2 a session opens
        // at most three sockets.
        retries++; connected = false
        listenerRef?.onRetry(retries, why)
        // A cancel on an already-dead socket must not stop the reconnect.
        try { ws?.cancel() } catch (_: Exception) {}
        ws = null
        connect()
    }

    // Send unflushed frames oldest→newest from the `flushed` cursor, then the
    // end marker if finish() already ran.
    private fun flushFrames() {
        val sock = ws ?: return
        synchronized(frames) {
            while (flushed < frames.size) {
                sock.send(frames[flushed])
                flushed++
            }
            // The end marker always goes after the replayed frames, so a finish() that ran during
            // a retry window still ends the stream last.
            if (ended) sock.send(endMsg)
        }
    }

    // Short diagnostic for failures: exception class, message and HTTP code if any.
    internal fun failReason(t: Throwable, response: Response?): String {
        val t1 = t.javaClass.simpleName.ifEmpty { "Throwable" }
        // The message is cut to 160 chars. For example, IOException "reset" with a 502 response
        // gives "IOException: reset http=502".
        val m = t.message?.take(160) ?: "?"
        val http = if (response != null) " http=${response.code}" else ""
        return "$t1: $m$http"
    }

    // Hand a final message to the listener.
    internal fun emitFinal(msg: JSONObject, l: Listener) = deliverFinal(msg, l)

    // Text-only translate over the same gateway (handshake ?text=1, one
    // {"event":"text"} request, final reply). Single-shot, no reconnect:
    // failures surface through the error listener straight away.
    fun translateText(text: String, pairA: String, pairB: String, listener: Listener) {
        // This shares ws and done with the streaming session, so close() also ends a text request.
        done = false
        val pair = java.net.URLEncoder.encode("$pairA,$pairB", "UTF-8")
        val anon = java.net.URLEncoder.encode(anonId, "UTF-8")
        val url = "$gatewayBase?token=$token&text=1&pair=$pair&anon=$anon&client=veltanix-translator&ver=1.59"
            .replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val req = Request.Builder().url(url).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The request is sent only after the handshake opens. Nothing is buffered or
                // retried here.
                webSocket.send(JSONObject().put("event", "text").put("text", text).toString())
            }
            override fun onMessage(webSocket: WebSocket, t: String) {
                if (done) return
                try {
                    val msg = JSONObject(t)
                    when (msg.optString("event")) {
                        "final" -> { done = true; emitFinal(msg, listener) }
                        "error" -> { done = true; listener.onError(msg.optString("reason").ifEmpty { "error" }) }
                    }
                } catch (e: Exception) { done = true; listener.onError("bad_message") }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { listener.onClose(code, reason) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (done) return
                done = true; listener.onError(failReason(t, response))
            }
        })
    }

    @Volatile private var connected = false

    // With an Opus encoder: send its encoded frames. Without: send the PCM
    // bytes raw (codec=pcm fallback).
    fun sendPcm(buf: ByteArray) {
        if (done) return
        // The lock keeps appends here and replays on OkHttp's thread from interleaving, so each
        // frame goes out once per socket, in order. It also keeps finish() and close() from
        // releasing the encoder while it encodes.
        synchronized(frames) {
            // Audio that arrives after finish() would follow the end marker.
            if (ended) return
            val enc = opus
            val wire: List<ByteString> = if (enc != null) {
                // One PCM buffer may yield several encoded frames, and they are appended in order.
                enc.encode(buf).map { it.toByteString() }
            } else {
                listOf(buf.toByteString())
            }
            frames.addAll(wire)
            // Frames wait in the buffer until the socket is open; onOpen replays them.
            if (connected) {
                val sock = ws
                if (sock != null) {
                    while (flushed < frames.size) {
                        sock.send(frames[flushed])
                        flushed++
                    }
                }
            }
        }
    }
    // Send a flush event while the socket stays open.
    fun flush() {
        // A flush asked for while not connected is dropped, not buffered.
        if (done) return; synchronized(frames) { if (connected) ws?.send(FLUSH_MSG) }
    }

    // reuse=true adds "reuse":true to the end marker.
    fun finish(reuse: Boolean = false) {
        // This is set before the lock so that any replay from this point sends the matching
        // marker.
        endMsg = if (reuse) END_REUSE_MSG else END_MSG
        // Flush the encoder's tail samples into final (possibly partial) frames
        // BEFORE the end marker so the last bit of speech isn't lost — and still
        // during a reconnect window, where the tail rides out with the replay.
        synchronized(frames) {
            val enc = opus
            val tail: List<ByteString> = if (enc != null) {
                enc.drain()?.map { it.toByteString() } ?: emptyList()
            } else {
                emptyList()
            }
            // The encoder is released only after drain() has produced the tail.
            enc?.release(); opus = null
            frames.addAll(tail)
            // This is set under the lock, so either this call sends the marker or the next onOpen
            // replay does, never both.
            ended = true   // on a dead socket the tail + marker send on replay
            if (connected) {
                val sock = ws ?: return
                while (flushed < frames.size) { sock.send(frames[flushed]); flushed++ }
                sock.send(endMsg)
            }
        }
    }

    fun close() {
        // done is set before closing so callbacks from the closing socket are ignored.
        done = true; watchdog.removeCallbacksAndMessages(null)
        synchronized(frames) { opus?.release(); opus = null }   // release the encoder even if the socket died
        try { ws?.close(1000, null) } catch (_: Exception) {}
        ws = null
        synchronized(frames) { frames.clear() }
    }

    companion object {
        const val DEFAULT_GATEWAY = "wss://live-gateway.example/v1/live"
        // Constant control messages. end with reuse keeps the socket for the next hop.
        private const val FLUSH_MSG = "{\"event\":\"flush\"}"
        private const val END_MSG = "{\"event\":\"end\"}"
        private const val END_REUSE_MSG = "{\"event\":\"end\",\"reuse\":true}"
        // Bounded reconnects and handshake watchdog delay.
        private const val MAX_RETRIES = 2
        private const val HANDSHAKE_TIMEOUT_MS = 6_000L
        // Performance speed preference sent in the handshake.
        const val SPEED_ECONOM = "econom"
        const val SPEED_FAST = "fast"

        /** Sanitize a persisted/remote value to a known speed profile.
         *  Unknown values fall back to econom — never silently fast. */
        fun normalizeSpeed(v: String?): String = if (v == SPEED_FAST) SPEED_FAST else SPEED_ECONOM

        // One shared OkHttpClient so every TranslatorClient reuses the same
        // connection pool. pingInterval keeps that connection alive between utterances.
        @Volatile private var sharedHttp: OkHttpClient? = null
        fun sharedClient(): OkHttpClient = sharedHttp ?: synchronized(this) {
            sharedHttp ?: OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)           // 0 = no read timeout; session is long/streaming
                .connectTimeout(12, TimeUnit.SECONDS)
                .dns(Ipv4FirstDns)
                .build().also { sharedHttp = it }
        }

        // Request the gateway's /health over the shared client so DNS+TCP+TLS are
        // done and the pooled connection is warm for the next connect.
        // Blocking; call off the main thread.
        fun prewarmConnection(gatewayBase: String) {
            val url = gatewayBase.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")
                .substringBefore("/v1/live").substringBefore("/live") + "/health"
            try {
                val req = Request.Builder().url(url).build()
                // use() closes the response, which returns the connection to the pool.
                sharedClient().newCall(req).execute().use { }   // just opens+pools the connection
            } catch (_: Exception) { /* best-effort */ }
        }

        // Result JSON → (original text or raw, sourceLang, [(lang, translation)]).
        fun parseResult(msg: JSONObject): Triple<String, String, List<Pair<String, String>>> {
            // An empty "text" falls back to "raw". If both are missing, the result is "".
            val original = msg.optString("text").ifEmpty { msg.optString("raw") }
            val sourceName = msg.optString("sourceLang")
            val translations = mutableListOf<Pair<String, String>>()
            val arr = msg.optJSONArray("translations")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val t = o.optString("text")
                    // Entries with an empty text are skipped, so the list may be empty.
                    if (t.isNotEmpty()) translations.add(o.optString("lang") to t)
                }
            } else {
                val t = msg.optString("translation")
                if (t.isNotEmpty()) translations.add(msg.optString("targetLang") to t)
            }
            return Triple(original, sourceName, translations)
        }

        fun deliverFinal(msg: JSONObject, l: Listener) {
            val (original, sourceName, translations) = parseResult(msg)
            l.onFinal(original, sourceName, translations, msg)
        }
    }
}
