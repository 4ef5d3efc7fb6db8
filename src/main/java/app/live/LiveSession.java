/*
 * Streams microphone audio, or sends one text, over a WebSocket and turns the server's JSON events
 * into Listener callbacks. In audio mode, start builds the URL and an optional Opus encoder, then
 * connect opens a socket guarded by a watchdog. sendAudio queues chunks in pending and sends them
 * once the socket is ready, replayPending resends from sentCount after every reconnect, and
 * endStream drains the encoder and sends the end message. Each connect bumps generation so
 * callbacks from stale sockets are dropped, and tryClose lets only the first terminal event reach
 * the listener. Text mode (sendText, openTextSocket, retryText) follows the same pattern with
 * textGeneration, the object's own monitor and tryShutdown, and shares closed, ready, retryCount
 * and socket with audio mode.
 */
package app.live;

import android.os.Handler;
import android.os.Looper;

import audio.OpusEncoder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class LiveSession {
    /**
     * Built lazily by obtainHttpClient; volatile so the unlocked first read in the double-checked
     * lock sees a fully built client.
     */
    private static volatile OkHttpClient httpClient;
    private static volatile OkHttpClient wsClient;
    /**
     * Cancel action for the audio-mode handshake watchdog; invoking it cancels the scheduled
     * timeout, and null means none is pending.
     */
    private volatile Function0 handshakeTimer;
    /**
     * Cancel action for the text-mode connect timeout; replaced on every openTextSocket call.
     */
    private volatile Function0 connectTimer;
    /**
     * The socket of the current generation in either mode; cleared on reconnect and close so stale
     * sockets are never written to.
     */
    private volatile WebSocket socket;
    /**
     * Every audio chunk queued since start, in send order, and also the lock for audio-mode state.
     * Chunks are not removed once sent, so a reconnect can reset sentCount to 0 and replay the
     * whole stream to the new socket.
     */
    private final ArrayList pending;
    private final Scheduler timer;
    private final Scheduler watchdog;
    private final long connectTimeoutMs;
    private final Function2 webSocketFactory;
    private final String token;
    private final String anonId;
    private final long textTimeoutMs;
    private final String gatewayWs;
    private Listener listener;
    private volatile boolean closed;
    private volatile boolean ended;
    /**
     * Bumped by connect, tryReconnect and close; each audio socket listener captures the value
     * current when it was created and ignores callbacks once it no longer matches.
     */
    private volatile int generation;
    private volatile OpusEncoder encoder;
    private volatile boolean ready;
    /**
     * Shared by both modes and capped at 2 by tryReconnect and retryText; reset by start and
     * sendText.
     */
    private int retryCount;
    /**
     * Index of the first chunk in pending not yet sent on the current socket; only moves forward
     * while the pending lock is held.
     */
    private int sentCount;
    private String url;
    /**
     * Sent after the last chunk, either by endStream directly or by replayPending when a later
     * socket opens with ended set.
     */
    private volatile String endMessage;
    /**
     * Text-mode counterpart of generation, bumped by openTextSocket and retryText.
     */
    private volatile int textGeneration;
    private volatile Function0 textTimer;
    private final String speed;
    /**
     * Shared executor for defaultScheduler, created on first use by scheduleCancelable and never
     * shut down.
     */
    private static final Lazy scheduler = LazyKt.lazy(new Function0() {
        @Override
        public ScheduledExecutorService invoke() {
            return createScheduler();
        }
    });
    /**
     * Runs tasks on the shared daemon executor thread; the returned function cancels the task
     * without interrupting one already running.
     */
    private static final Scheduler defaultScheduler = new Scheduler() {
        @Override
        public Function0 schedule(long delayMs, Function0 task) {
            return scheduleCancelable(delayMs, task);
        }
    };
    public static final Companion Companion = new Companion(null);

    /**
     * The returned function cancels the scheduled task; callers invoke it and then drop it.
     */
    public interface Scheduler {

        Function0 schedule(long delayMs, Function0 task);
    }

    /**
     * Callbacks arrive on the threads used by the socket factory and the schedulers, not on one
     * fixed thread, so implementations must handle their own threading.
     */
    public interface Listener {

        /**
         * partials defaults to true when the server omits it; route is null when missing or empty.
         */
        void onReady(boolean partials, String route);

        /**
         * elapsedMs is -1 when the server's working event has no elapsedMs field.
         */
        default void onWorking(long elapsedMs) {
        }

        /**
         * Terminal in audio mode: the session is closed before this is called, so no further
         * events follow.
         */
        void onFinal(String original, String sourceName, List<Pair<String, String>> translations, JSONObject server);

        default void onPartial(String original, String sourceName, List translations, JSONObject server) {
            Intrinsics.checkNotNullParameter(original, "original");
            Intrinsics.checkNotNullParameter(sourceName, "sourceName");
            Intrinsics.checkNotNullParameter(translations, "translations");
            Intrinsics.checkNotNullParameter(server, "server");
        }

        /**
         * Terminal in audio mode; reason is a server reason, a mapped close reason,
         * describeFailure text, "connect_timeout" or "bad_message".
         */
        void onError(String reason);

        /**
         * attempt is 1 or 2; reason is "handshake_timeout" or "fail:" followed by describeFailure
         * text.
         */
        default void onRetry(int attempt, String reason) {
            Intrinsics.checkNotNullParameter(reason, "reason");
        }

        default void onOpen() {
        }

        default void onClosing(int code, String reason) {
            Intrinsics.checkNotNullParameter(reason, "reason");
        }

        /**
         * By default the reason is forwarded to onError. In text mode, detail carries
         * the server's "unit" when one was sent.
         */
        default void onFailure(String reason, String detail) {
            Intrinsics.checkNotNullParameter(reason, "reason");
            onError(reason);
        }
    }

    public static final class Companion {


        /**
         * Only the exact string "fast" is kept; null, "FAST" or any other value becomes "econom".
         */
        public final String normalizeSpeed(String raw) {
            if (Intrinsics.areEqual(raw, "fast")) {
                return "fast";
            }
            return "econom";
        }

        /**
         * The HTTP client is derived from the WebSocket client, so it shares its DNS, timeouts and
         * connection pool but speaks HTTP/1.1 only.
         */
        public final OkHttpClient obtainHttpClient() {
            OkHttpClient existing = LiveSession.httpClient;
            if (existing != null) return existing;
            synchronized (this) {
                OkHttpClient existing2 = LiveSession.httpClient;
                if (existing2 != null) return existing2;
                OkHttpClient created = obtainWsClient().newBuilder().protocols(CollectionsKt.listOf(Protocol.HTTP_1_1)).build();
                LiveSession.httpClient = created;
                return created;
            }
        }

        public final OkHttpClient obtainWsClient() {
            OkHttpClient existing = LiveSession.wsClient;
            if (existing != null) return existing;
            synchronized (this) {
                OkHttpClient existing2 = LiveSession.wsClient;
                if (existing2 != null) return existing2;
                // The 20 s ping keeps an idle socket alive, and a zero read timeout disables read
                // timeouts so quiet stretches do not drop the stream.
                OkHttpClient created = new OkHttpClient.Builder().pingInterval(20L, TimeUnit.SECONDS).readTimeout(0L, TimeUnit.MILLISECONDS).connectTimeout(12L, TimeUnit.SECONDS).dns(DnsResolver.INSTANCE).build();
                LiveSession.wsClient = created;
                return created;
            }
        }

        /**
         * Sends one GET to warm DNS and connections. execute() blocks the calling thread, any
         * failure is swallowed, and the response is closed without reading its body.
         */
        public final void prefetch(String url) {
            Intrinsics.checkNotNullParameter(url, "url");
            Response resp;
            try {
                Request req = new Request.Builder().url(url).build();
                resp = obtainHttpClient().newCall(req).execute();
            } catch (Exception ignored) {
                return;
            }
            try {
                CloseableKt.closeFinally(resp, null);
            } catch (Exception ignored) {
            }
        }

        /**
         * Parses o the same way the socket path does; a JSONException from parsing propagates to
         * the caller instead of becoming "bad_message".
         */
        public final void dispatchFinal(JSONObject o, Listener listener) throws JSONException {
            Intrinsics.checkNotNullParameter(o, "o");
            Intrinsics.checkNotNullParameter(listener, "listener");
            Triple translation = ApiUrls.INSTANCE.parseTranslation(o);
            String original = (String) translation.getFirst();
            String sourceName = (String) translation.getSecond();
            List translations = (List) translation.getThird();
            listener.onFinal(original, sourceName, translations, o);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Bit 0 of i selects the default health URL, replacing whatever healthUrl was passed.
         */
        public static void prefetchDefault(Companion companion, String healthUrl, int i, Object unused) {
            if ((i & 1) != 0) {
                healthUrl = ApiUrls.INSTANCE.healthUrl();
            }
            companion.prefetch(healthUrl);
        }


        private final ScheduledExecutorService resolveScheduler() {
            Object value = LiveSession.scheduler.getValue();
            Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
            return (ScheduledExecutorService) value;
        }
    }

    /**
     * Mask 1 always selects the health URL; this blocks like prefetch.
     */
    public static void warmUp() {
        Companion.prefetchDefault(Companion, null, 1, null);
    }

    /**
     * Holds the pending lock for the whole sequence so no sendAudio call can interleave. It picks
     * the end message, moves the encoder's remaining packets into pending, releases the encoder
     * and sets ended, after which sendAudio drops input. If the socket is not ready yet,
     * replayPending sends the tail and the end message when the next socket opens.
     */
    public void endStream(boolean reuse) {
        WebSocket ws;
        synchronized (this.pending) {
            this.endMessage = reuse ? "{\"event\":\"end\",\"reuse\":true}" : "{\"event\":\"end\"}";
            OpusEncoder enc = this.encoder;
            List tail;
            Iterable flushed;
            // A null result from flush is treated like an empty one.
            if (enc != null && (flushed = enc.flush()) != null) {
                tail = new ArrayList(CollectionsKt.collectionSizeOrDefault(flushed, 10));
                for (byte[] bytes : (Iterable<byte[]>) flushed) {
                    tail.add(ByteString.of(bytes));
                }
            } else {
                tail = CollectionsKt.emptyList();
            }
            if (enc != null) {
                enc.release();
            }
            this.encoder = null;
            this.pending.addAll(tail);
            this.ended = true;
            // Sends unsent chunks before the end message so the server gets all audio first.
            if (this.ready && (ws = this.socket) != null) {
                while (this.sentCount < this.pending.size()) {
                    Object o1 = this.pending.get(this.sentCount);
                    Intrinsics.checkNotNullExpressionValue(o1, "get(...)");
                    ws.send((ByteString) o1);
                    this.sentCount++;
                }
                ws.send(this.endMessage);
            }
        }
    }

    /**
     * Only sent to a ready socket; a flush requested during connect or reconnect is dropped, not
     * queued.
     */
    public void flush() {
        WebSocket ws;
        if (this.closed) {
            return;
        }
        synchronized (this.pending) {
            if (this.ready && (ws = this.socket) != null) {
                ws.send("{\"event\":\"flush\"}");
            }
        }
    }

    /**
     * Resets the per-stream state before connecting; generation is not reset because connect bumps
     * it, which also invalidates any socket from an earlier run.
     */
    public void start(String pairA, String pairB, Listener listener) {
        Intrinsics.checkNotNullParameter(pairA, "pairA");
        Intrinsics.checkNotNullParameter(pairB, "pairB");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.closed = false;
        this.ready = false;
        this.ended = false;
        this.retryCount = 0;
        this.sentCount = 0;
        synchronized (this.pending) {
            this.pending.clear();
        }
        this.listener = listener;
        // When create returns null, the URL asks for "pcm" and sendAudio sends raw buffers.
        this.encoder = OpusEncoder.Companion.create(16000, 1, 24000);
        this.url = ApiUrls.INSTANCE.liveUrl(this.token, this.encoder != null ? "opus" : "pcm", pairA, pairB, this.speed, this.anonId, "1.68");
        connect();
    }

    /**
     * With an encoder, each packet it returns becomes one chunk; without one, buf is wrapped as a
     * single chunk. Chunks are queued even while connecting and sent in order once the socket is
     * ready.
     */
    public void sendAudio(byte[] buf) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        synchronized (this.pending) {
            if (this.closed || this.ended) {
                return;
            }
            OpusEncoder enc = this.encoder;
            List chunks;
            if (enc != null) {
                Iterable encoded = enc.encode(buf);
                chunks = new ArrayList(CollectionsKt.collectionSizeOrDefault(encoded, 10));
                for (byte[] bytes : (Iterable<byte[]>) encoded) {
                    chunks.add(ByteString.of(bytes));
                }
            } else {
                chunks = CollectionsKt.listOf(ByteString.of(buf));
            }
            this.pending.addAll(chunks);
            if (this.ready) {
                WebSocket ws = this.socket;
                if (ws != null) {
                   while (this.sentCount < this.pending.size()) {
                        ByteString byteString = (ByteString) this.pending.get(this.sentCount);
                        Intrinsics.checkNotNullExpressionValue(byteString, "get(...)");
                        ws.send(byteString);
                        this.sentCount++;
                    }
                }
            }
        }
    }

    /**
     * Invoking the action cancels the scheduled watchdog; clearing the field makes repeated calls
     * harmless.
     */
    private final void cancelHandshakeTimer() {
        Function0 action = this.handshakeTimer;
        if (action != null) {
            action.invoke();
        }
        this.handshakeTimer = null;
    }

    /**
     * First terminal event wins: returns true only to the caller that flips closed for the current
     * generation. With onlyIfNotReady, a handshake timeout that races with onOpen cannot close a
     * session that just became ready.
     */
    private final boolean tryClose(int gen, boolean onlyIfNotReady) {
        synchronized (this.pending) {
            if (this.closed || gen != this.generation) {
                return false;
            }
            if (onlyIfNotReady && this.ready) {
                return false;
            }
            this.closed = true;
        }
        cancelHandshakeTimer();
        return true;
    }

    /**
     * Text-mode counterpart of tryClose, locked on this instead of pending and without a
     * generation check; it also cancels both text timers so neither fires after a terminal report.
     */
    private final synchronized boolean tryShutdown() {
        if (this.closed) {
            return false;
        }
        this.closed = true;
        Function0 action = this.connectTimer;
        if (action != null) {
            action.invoke();
        }
        Function0 action2 = this.textTimer;
        if (action2 != null) {
            action2.invoke();
        }
        return true;
    }

    /**
     * Retries only before the socket is ready and at most twice: the first failure reports attempt
     * 1, the second attempt 2, and the third returns false so the caller closes with an error.
     * Bumping generation here makes the old socket's own callbacks, including those caused by
     * cancel, get ignored.
     */
    private final boolean tryReconnect(int gen, String reason) {
        WebSocket old;
        int attempt;
        synchronized (this.pending) {
            if (this.closed || gen != this.generation || this.ready || this.retryCount >= 2) {
                return false;
            }
            this.retryCount++;
            attempt = this.retryCount;
            old = this.socket;
            this.socket = null;
            this.generation++;
        }
        cancelHandshakeTimer();
        Listener listener = this.listener;
        if (listener != null) {
            listener.onRetry(attempt, reason);
        }
        if (old != null) {
            try {
                old.cancel();
            } catch (Exception ignored) {
            }
        }
        connect();
        return true;
    }

    /**
     * Bumps generation under the lock so earlier sockets go stale, starts the 6000 ms handshake
     * watchdog, then asks the factory for a new socket.
     */
    private final void connect() {
        int gen;
        boolean cancelNow = false;
        synchronized (this.pending) {
            if (this.closed) {
                return;
            }
            this.ready = false;
            this.sentCount = 0;
            this.socket = null;
            this.generation++;
            gen = this.generation;
        }
        cancelHandshakeTimer();
        this.handshakeTimer = this.watchdog.schedule(6000L, new Function0() {
            @Override
            public Object invoke() {
                handleHandshakeTimeout(gen);
                return Unit.INSTANCE;
            }
        });
        Request request = new Request.Builder().url(this.url).build();
        WebSocket created = (WebSocket) this.webSocketFactory.invoke(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(response, "response");
                LiveSession session = LiveSession.this;
                // Marking ready and replaying under the same lock as sendAudio keeps queued chunks
                // ahead of any new ones.
                synchronized (session.pending) {
                    if (session.closed || gen != session.generation) {
                        return;
                    }
                    session.socket = webSocket;
                    session.ready = true;
                    session.cancelHandshakeTimer();
                    session.replayPending(webSocket);
                }
                // The listener is called outside the lock so its callbacks cannot block audio
                // writers.
                Listener listener = LiveSession.this.listener;
                if (listener != null) {
                    listener.onOpen();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(text, "text");
                if (LiveSession.this.closed || gen != LiveSession.this.generation) {
                    return;
                }
                // Any exception in this block, including one thrown by parseTranslation or by a
                // callback while the session is still open, closes the session with "bad_message".
                try {
                    JSONObject o = new JSONObject(text);
                    String event = o.optString("event");
                    // A Java string switch: the hashCode selects a case and equals confirms it. A
                    // missing event gives "" from optString, and unknown events fall through and
                    // are ignored.
                    switch (event == null ? -1 : event.hashCode()) {
                        case -792934015:
                            if (event.equals("partial")) {
                                Listener listener = LiveSession.this.listener;
                                if (listener != null) {
                                    Triple translation = ApiUrls.INSTANCE.parseTranslation(o);
                                    String original = (String) translation.getFirst();
                                    String sourceName = (String) translation.getSecond();
                                    List translations = (List) translation.getThird();
                                    listener.onPartial(original, sourceName, translations, o);
                                    return;
                                }
                                return;
                            }
                            break;
                        case 97436022:
                            // Parsing runs before tryClose, so a malformed final goes to the
                            // "bad_message" path instead of closing silently.
                            if (event.equals("final")) {
                                Triple translation = ApiUrls.INSTANCE.parseTranslation(o);
                                String original = (String) translation.getFirst();
                                String sourceName = (String) translation.getSecond();
                                List translations = (List) translation.getThird();
                                if (LiveSession.this.tryClose(gen, false)) {
                                    Listener listener = LiveSession.this.listener;

                                    if (listener != null) {
                                        listener.onFinal(original, sourceName, translations, o);
                                    }
                                }
                                return;
                            }
                            break;
                        case 96784904:
                            // An error that loses the tryClose race falls through to break and is
                            // ignored.
                            if (event.equals("error") && LiveSession.this.tryClose(gen, false)) {
                                Listener listener = LiveSession.this.listener;
                                if (listener != null) {
                                    String reason = o.optString("reason");

                                    String reason2 = reason.length() == 0 ? "error" : reason;
                                    listener.onError(reason2);
                                    return;
                                }
                                return;
                            }
                            break;
                        case 108386723:
                            if (event.equals("ready")) {
                                Listener listener = LiveSession.this.listener;
                                if (listener != null) {
                                    // The server's ready event only drives onReady; the ready
                                    // field is set by onOpen alone.
                                    boolean partials = o.optBoolean("partials", true);
                                    String route = o.optString("route");
                                    String str = route.length() == 0 ? null : route;
                                    listener.onReady(partials, str);
                                    return;
                                }
                                return;
                            }
                            break;
                        case 1525164849:
                            if (event.equals("working")) {
                                Listener listener = LiveSession.this.listener;
                                if (listener != null) {
                                    listener.onWorking(o.optLong("elapsedMs", -1L));
                                    return;
                                }
                                return;
                            }
                            break;
                    }
                } catch (Exception e) {
                    if (LiveSession.this.tryClose(gen, false)) {
                        Listener listener = LiveSession.this.listener;
                        if (listener != null) {
                            listener.onError("bad_message");
                            return;
                        }
                        return;
                    }
                    return;
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(t, "t");
                if (LiveSession.this.tryReconnect(gen, "fail:" + LiveSession.this.describeFailure(t, response))) {
                    return;
                }
                if (!LiveSession.this.tryClose(gen, false)) {
                    return;
                }
                Listener listener = LiveSession.this.listener;
                if (listener != null) {
                    listener.onError(LiveSession.this.describeFailure(t, response));
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(reason, "reason");
                if (gen != LiveSession.this.generation) {
                    return;
                }
                Listener listener = LiveSession.this.listener;
                if (listener != null) {
                    listener.onClosing(code, reason);
                }
                String mapped = ApiUrls.INSTANCE.errorReasonForCode(code, reason);
                if (mapped != null && LiveSession.this.tryClose(gen, false)) {
                    Listener listener2 = LiveSession.this.listener;
                    if (listener2 != null) {
                        listener2.onError(mapped);
                    }
                }
            }
        });
        // If close or a reconnect bumped generation while the factory ran, the new socket is
        // cancelled at once instead of stored.
        synchronized (this.pending) {
            if (gen == this.generation) {
                this.socket = created;
            } else {
                cancelNow = true;
            }
        }
        if (cancelNow) {
            try {
                created.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Retries first; if retries are exhausted, it reports "connect_timeout" only when the socket
     * is still not ready.
     */
    private final void handleHandshakeTimeout(int gen) {
        if (tryReconnect(gen, "handshake_timeout") || !tryClose(gen, true)) {
            return;
        }
        Listener listener = this.listener;
        if (listener != null) {
            listener.onError("connect_timeout");
        }
    }

    /**
     * Resets closed and retryCount but not ready, swaps the URL prefix for gatewayWs, and builds
     * the start message. It starts an overall deadline that covers every retry, then opens the
     * first socket.
     */
    public void sendText(String text, String pairA, String pairB, Listener listener) {
        try {
            Intrinsics.checkNotNullParameter(text, "text");
            Intrinsics.checkNotNullParameter(pairA, "pairA");
            Intrinsics.checkNotNullParameter(pairB, "pairB");
            Intrinsics.checkNotNullParameter(listener, "listener");
            this.closed = false;
            this.retryCount = 0;
            String rawText = ApiUrls.INSTANCE.liveUrlWithText(this.token, pairA, pairB, this.anonId, "1.68");
            String textUrl = StringsKt.replace(rawText, "wss://stream-relay.example/v2/live", this.gatewayWs, false);
            String startMessage = new JSONObject().put("event", "text").put("text", text).toString();
            Intrinsics.checkNotNullExpressionValue(startMessage, "toString(...)");
            // Fires "text_timeout" whenever it runs; tryShutdown drops it if a final or failure
            // already closed the session.
            this.textTimer = this.timer.schedule(this.textTimeoutMs, new Function0() {
                @Override
                public Object invoke() {
                    return handleTextTimeout(LiveSession.this, listener);
                }
            });
            openTextSocket(textUrl, startMessage, listener);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Through the unchecked cast to T, a checked Throwable is thrown as-is; the declared
        // RuntimeException return lets callers write "throw sneakyThrow(th)".
        throw (T) thrown;
    }

    /**
     * Each call bumps textGeneration, cancels the previous connect timer and schedules a new one,
     * so only the newest socket's callbacks and timer take effect.
     */
    private final void openTextSocket(String textUrl, final String startMessage, final Listener listener) {
        if (this.closed) {
            return;
        }
        this.ready = false;
        this.textGeneration++;
        final int gen = this.textGeneration;
        Function0 previousTimer = this.connectTimer;
        if (previousTimer != null) {
            previousTimer.invoke();
        }
        this.connectTimer = this.timer.schedule(this.connectTimeoutMs, new Function0() {
            @Override
            public Object invoke() {
                return handleConnectTimeout(LiveSession.this, gen, textUrl, startMessage, listener);
            }
        });
        Request request = new Request.Builder().url(textUrl).build();
        WebSocket created = (WebSocket) this.webSocketFactory.invoke(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(response, "response");
                if (LiveSession.this.closed || gen != LiveSession.this.textGeneration) {
                    return;
                }
                LiveSession.this.ready = true;
                Function0 connectTimer = LiveSession.this.connectTimer;
                if (connectTimer != null) {
                    connectTimer.invoke();
                }
                // The start message is sent once on each socket that opens, including after a
                // retry.
                webSocket.send(startMessage);
            }

            @Override
            public void onMessage(WebSocket webSocket, String t) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(t, "t");
                if (LiveSession.this.closed || gen != LiveSession.this.textGeneration) {
                    return;
                }
                try {
                    JSONObject o = new JSONObject(t);
                    String event = o.optString("event");
                    // Only final and error are handled; any other event is ignored.
                    if (Intrinsics.areEqual(event, "final")) {
                        Triple translation = ApiUrls.INSTANCE.parseTranslation(o);
                        String original = (String) translation.getFirst();
                        String sourceName = (String) translation.getSecond();
                        List translations = (List) translation.getThird();
                        if (LiveSession.this.tryShutdown()) {
                            listener.onFinal(original, sourceName, translations, o);
                        }
                        return;
                    }
                    if (Intrinsics.areEqual(event, "error")) {
                        String reason = o.optString("reason");
                        String reason2 = reason.length() == 0 ? "error" : reason;
                        String unit = o.optString("unit");
                        // An empty "unit" is passed as a null detail.
                        String str = unit.length() == 0 ? null : unit;
                        LiveSession.this.reportFailure(listener, reason2, str);
                    }
                } catch (Exception e) {
                    LiveSession.this.reportFailure(listener, "bad_message", null);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(t, "t");
                if (LiveSession.this.closed || gen != LiveSession.this.textGeneration) {
                    return;
                }
                // Before open, a failure is retried; retryText returns false only when retries are
                // exhausted, and the failure is then reported. After open, failures are reported
                // at once.
                if (LiveSession.this.ready || !LiveSession.this.retryText(gen, textUrl, startMessage, listener, "fail:" + LiveSession.this.describeFailure(t, response))) {
                    LiveSession.this.reportFailure(listener, LiveSession.this.describeFailure(t, response), null);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(reason, "reason");
                if (gen != LiveSession.this.textGeneration) {
                    return;
                }
                listener.onClosing(code, reason);
                String mapped = ApiUrls.INSTANCE.errorReasonForCode(code, reason);
                LiveSession.this.reportFailure(listener, mapped != null ? mapped : "closed_" + code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Intrinsics.checkNotNullParameter(webSocket, "webSocket");
                Intrinsics.checkNotNullParameter(reason, "reason");
                // Gives the same report as onClosing but skips onClosing. If both run, tryShutdown drops
                // the second report.
                if (gen != LiveSession.this.textGeneration) {
                    return;
                }
                String mapped = ApiUrls.INSTANCE.errorReasonForCode(code, reason);
                LiveSession.this.reportFailure(listener, mapped != null ? mapped : "closed_" + code, null);
            }
        });
        // Stores the socket only if no retry started while the factory ran.
        synchronized (this) {
            if (gen == this.textGeneration) {
                this.socket = created;
            }
        }
    }

    /**
     * Ignored once the session closed, the socket opened or a newer attempt started; otherwise it
     * retries and reports "connect_timeout" only when no retries remain.
     */
    private static final Unit handleConnectTimeout(LiveSession session, final int gen, final String textUrl, final String startMessage, final Listener listener) {
        if (session.closed || session.ready || gen != session.textGeneration) {
            return Unit.INSTANCE;
        }
        if (session.retryText(gen, textUrl, startMessage, listener, "handshake_timeout")) {
            return Unit.INSTANCE;
        }
        session.reportFailure(listener, "connect_timeout", null);
        return Unit.INSTANCE;
    }

    /**
     * Returns true both when it started a retry and when the attempt is stale or closed, meaning
     * there is nothing to report; false means retries are exhausted and the caller must report.
     * The old socket is cancelled outside the lock.
     */
    private final boolean retryText(int gen, String textUrl, String startMessage, Listener listener, String reason) {
        WebSocket old;
        int attempt;
        synchronized (this) {
            if (this.closed || gen != this.textGeneration) {
                return true;
            }
            if (this.retryCount >= 2) {
                return false;
            }
            this.retryCount++;
            attempt = this.retryCount;
            this.textGeneration++;
            old = this.socket;
            this.socket = null;
        }
        listener.onRetry(attempt, reason);
        if (old != null) {
            try {
                old.cancel();
            } catch (Exception ignored) {
            }
        }
        openTextSocket(textUrl, startMessage, listener);
        return true;
    }

    /**
     * Runs on the timer thread; reportFailure ensures only one terminal callback.
     */
    private static final Unit handleTextTimeout(LiveSession session, Listener listener) {
        session.reportFailure(listener, "text_timeout", null);
        return Unit.INSTANCE;
    }

    /**
     * Ends either mode: bumping generation silences audio callbacks, and setting closed makes
     * later text reports fail tryShutdown. The socket is closed with normal code 1000 after the
     * lock is released.
     */
    public void close() {
        WebSocket old;
        synchronized (this.pending) {
            this.closed = true;
            this.generation++;
            OpusEncoder enc = this.encoder;
            if (enc != null) {
                enc.release();
            }
            this.encoder = null;
            this.pending.clear();
            old = this.socket;
            this.socket = null;
        }
        cancelHandshakeTimer();
        Function0 action = this.connectTimer;
        if (action != null) {
            action.invoke();
        }
        Function0 action2 = this.textTimer;
        if (action2 != null) {
            action2.invoke();
        }
        if (old != null) {
            try {
                old.close(1000, null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only the first terminal report gets through; the current socket is cancelled before the
     * listener is told.
     */
    private final void reportFailure(Listener listener, String reason, String detail) {
        if (!tryShutdown()) {
            return;
        }
        try {
            WebSocket ws = this.socket;
            if (ws != null) {
                ws.cancel();
            }
        } catch (Exception ignored) {
        }
        listener.onFailure(reason, detail);
    }

    /**
     * Builds "Name: message" with the message capped at 160 characters or "?" if null, plus "
     * http=CODE" when a response exists. For example, a SocketTimeoutException with message
     * "timeout" and a 403 response gives "SocketTimeoutException: timeout http=403". An anonymous
     * class has an empty simple name and shows as "Throwable".
     */
    private final String describeFailure(Throwable t, Response resp) {
        String name = t.getClass().getSimpleName();
        if (name.length() == 0) {
            name = "Throwable";
        }
        String msg = t.getMessage();
        String shortMessage;
        if (msg == null || (shortMessage = StringsKt.take(msg, 160)) == null) {
            shortMessage = "?";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(": ").append(shortMessage);
        StringBuilder sb2 = new StringBuilder();
        sb2.append(" http=");
        if (resp != null) {
            sb2.append(resp.code());
        }
        return sb.append(resp != null ? sb2.toString() : "").toString();
    }

    /**
     * Called from onOpen while the pending lock is already held; the lock is reentrant, so taking
     * it again is allowed.
     */
    private void replayPending(WebSocket ws) {
        synchronized (this.pending) {
            while (this.sentCount < this.pending.size()) {
                Object o1 = this.pending.get(this.sentCount);
                Intrinsics.checkNotNullExpressionValue(o1, "get(...)");
                ws.send((ByteString) o1);
                this.sentCount++;
            }
            if (this.ended) {
                ws.send(this.endMessage);
            }
        }
    }

    /**
     * Sockets come from newWebSocket, the handshake watchdog from watchdog, and text timeouts from
     * timer, so tests can replace all three.
     */
    public LiveSession(String anonId, String token, String speed, String gatewayWs, long connectTimeoutMs, long textTimeoutMs, Function2 newWebSocket, Scheduler watchdog, Scheduler timer) {
        Intrinsics.checkNotNullParameter(anonId, "anonId");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(speed, "speed");
        Intrinsics.checkNotNullParameter(gatewayWs, "gatewayWs");
        Intrinsics.checkNotNullParameter(newWebSocket, "newWebSocket");
        Intrinsics.checkNotNullParameter(watchdog, "watchdog");
        Intrinsics.checkNotNullParameter(timer, "timer");
        this.anonId = anonId;
        this.token = token;
        this.speed = speed;
        this.gatewayWs = gatewayWs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.textTimeoutMs = textTimeoutMs;
        this.webSocketFactory = newWebSocket;
        this.watchdog = watchdog;
        this.timer = timer;
        this.pending = new ArrayList();
        this.endMessage = "{\"event\":\"end\"}";
        this.url = "";
    }

    /**
     * Bits 4 to 256 of mask select defaults for speed, gateway, 6000 ms connect timeout, 40000 ms
     * text timeout, real OkHttp sockets, a main-looper watchdog and the shared executor timer.
     */
    public LiveSession(String anonId, String token, String speed, String gatewayWs, long connectTimeoutMs, long textTimeoutMs, Function2 newWebSocket, Scheduler watchdog, Scheduler timer, int mask, DefaultConstructorMarker marker) {
        this(anonId, token, (mask & 4) != 0 ? "econom" : speed, (mask & 8) != 0 ? "wss://relay.example/v2/live" : gatewayWs, (mask & 16) != 0 ? 6000L : connectTimeoutMs, (mask & 32) != 0 ? 40000L : textTimeoutMs, (mask & 64) != 0 ? new Function2() {
            @Override
            public Object invoke(Object request, Object listener) {
                return createSocket((Request) request, (WebSocketListener) listener);
            }
        } : newWebSocket, (mask & 128) != 0 ? new MainHandlerScheduler() : watchdog, (mask & 256) != 0 ? defaultScheduler : timer);
    }

    /**
     * One daemon thread runs every default timer in turn and does not keep the process alive.
     */
    private static ScheduledExecutorService createScheduler() {
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable runnable) {
                return newDaemonThread(runnable);
            }
        });
    }

    private static Thread newDaemonThread(Runnable r) {
        Thread thread = new Thread(r, "text-deadline");
        thread.setDaemon(true);
        return thread;
    }

    private static Function0 scheduleCancelable(long delayMs, final Function0 task) {
        Intrinsics.checkNotNullParameter(task, "task");
        // cancel(false) in the returned action leaves a task that has already started running to
        // finish.
        final ScheduledFuture future = Companion.resolveScheduler().schedule(new Runnable() {
            @Override
            public final void run() {
                runTask(task);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        return new Function0() {
            @Override
            public final Object invoke() {
                return cancelFuture(future);
            }
        };
    }

    private static void runTask(Function0 task) {
        task.invoke();
    }

    private static Unit cancelFuture(ScheduledFuture future) {
        future.cancel(false);
        return Unit.INSTANCE;
    }

    private static WebSocket createSocket(Request req, WebSocketListener l) {
        Intrinsics.checkNotNullParameter(req, "req");
        Intrinsics.checkNotNullParameter(l, "l");
        return Companion.obtainWsClient().newWebSocket(req, l);
    }

    /**
     * Posts tasks to the main looper; cancelling removes the task if it has not run yet.
     */
    private static final class MainHandlerScheduler implements Scheduler {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public Function0 schedule(long delayMs, final Function0 task) {
            Intrinsics.checkNotNullParameter(task, "task");
            final Runnable r = new Runnable() {
                @Override
                public final void run() {
                    task.invoke();
                }
            };
            this.handler.postDelayed(r, delayMs);
            return new Function0() {
                @Override
                public final Object invoke() {
                    handler.removeCallbacks(r);
                    return Unit.INSTANCE;
                }
            };
        }
    }
}
