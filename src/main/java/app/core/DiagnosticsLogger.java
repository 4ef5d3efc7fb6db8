/*
 * Records translation events, errors and trace stages as JSON and hands snapshots to an upload
 * function. Each log method checks the logsEnabled preference, builds an entry, appends it with
 * appendCapped and calls enqueueUpload while holding the logger's lock. enqueueUpload coalesces
 * uploads per kind, so the single-thread executor sends only the newest snapshot. By default
 * sendToRemote posts that snapshot through DiagnosticsRequestBuilder, but only when AuthSession
 * holds a valid access token.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import app.live.DnsResolver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps three capped logs of JSON entries, each mirrored into the "veltanix_translator" preferences.
 * After every append, a snapshot of the whole log goes to sender on one background thread.
 */
public final class DiagnosticsLogger {
    private final Context appContext;
    private final SharedPreferences prefs;

    /**
     * The client is built on the first remote send, so a logger that never sends creates none.
     */
    private final Lazy clientLazy = LazyKt.lazy(() -> buildClient());

    private static OkHttpClient buildClient() {
        return new OkHttpClient.Builder()
            .callTimeout(20L, TimeUnit.SECONDS)
            .dns(DnsResolver.INSTANCE)
            .build();
    }

    /**
     * pendingValues holds the newest payload per kind, and pendingKeys marks kinds that already
     * have a queued task. Both are guarded by this object's monitor.
     */
    private final HashMap pendingValues = new HashMap();
    private final HashSet pendingKeys = new HashSet();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final JSONArray eventLog;
    private final JSONArray errorLog;
    private final JSONArray traceLog;
    private final Function2 sender;

    public DiagnosticsLogger(Context context, Function2 sender) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            this.appContext = context.getApplicationContext();
            this.prefs = this.appContext.getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE);
            // A null sender falls back to sendToRemote bound to this logger.
            this.sender = sender == null ? (kind, body) -> sendToRemote(this, (String) kind, (String) body) : sender;
            // Each log resumes from its stored JSON. A stored string that is not a JSON array
            // makes the constructor throw.
            this.eventLog = new JSONArray(this.prefs.getString("diag_events", "[]"));
            this.errorLog = new JSONArray(this.prefs.getString("diag_errors", "[]"));
            this.traceLog = new JSONArray(this.prefs.getString("diag_traces", "[]"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Default-argument constructor: bit 2 of the mask drops the given sender.
    public DiagnosticsLogger(Context context, Function2 sender, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : sender);
    }

    private final boolean isLogsEnabled() {
        // Logging stays on unless the preference is set to false.
        return this.prefs.getBoolean("logsEnabled", true);
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) this.clientLazy.getValue();
    }

    private final String timestamp() {
        // Uses local time with no zone offset. A new formatter is made on each call, so no
        // instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    private final synchronized void enqueueUpload(String kind, String payload) {
        this.pendingValues.put(kind, payload);
        // add returns false while a task for this kind is still waiting. The value was already
        // replaced above, so that waiting task sends the newer payload. For example, three
        // logError calls before the executor runs produce one "errors" upload holding all three
        // entries.
        if (!this.pendingKeys.add(kind)) {
            return;
        }
        executor.execute(() -> uploadPending(this, kind));
    }

    private static final void uploadPending(DiagnosticsLogger logger, String kind) {
        String payload;
        // Both entries are removed under the lock, so a later enqueue schedules a fresh task
        // instead of being lost.
        synchronized (logger) {
            logger.pendingKeys.remove(kind);
            payload = (String) logger.pendingValues.remove(kind);
        }
        if (payload == null) {
            return;
        }
        try {
            // Runs on the executor thread. Any failure from the sender, network errors included,
            // is dropped, and that payload is not retried.
            logger.sender.invoke(kind, payload);
        } catch (Throwable ignored) {
        }
    }

    private final void appendCapped(JSONArray array, JSONObject entry, int limit, String key) {
        array.put(entry);
        // Drops the oldest entries from the front. With a limit of 60, the 61st append removes
        // index 0 so the 60 newest remain.
        while (array.length() > limit) {
            array.remove(0);
        }
        // The whole array is rewritten on each append, and apply saves it asynchronously.
        this.prefs.edit().putString(key, array.toString()).apply();
    }

    private static final Unit sendToRemote(DiagnosticsLogger logger, String kind, String body) {
        Request request;
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(body, "body");
        AuthSession authSession = AuthSession.INSTANCE;
        SharedPreferences prefs = logger.prefs;
        Intrinsics.checkNotNullExpressionValue(prefs, "prefs");
        // Without a valid access token the snapshot is dropped, not kept for later.
        if (authSession.isAccessValid(prefs)) {
            DiagnosticsRequestBuilder diagnosticsRequestBuilder = DiagnosticsRequestBuilder.INSTANCE;
            SharedPreferences prefs2 = logger.prefs;
            Intrinsics.checkNotNullExpressionValue(prefs2, "prefs");
            request = diagnosticsRequestBuilder.buildRequest(kind, body, authSession.getAccessToken(prefs2));
        } else {
            request = null;
        }
        if (request != null) {
            try {
                Response response = logger.getClient().newCall(request).execute();
                // The response is closed without checking its status, so a failed upload looks the
                // same as a successful one.
                CloseableKt.closeFinally(response, null);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
        return Unit.INSTANCE;
    }

    public final void logDeviceInfo(String appVersion, int history) {
        try {
            Intrinsics.checkNotNullParameter(appVersion, "appVersion");
            if (!isLogsEnabled()) {
                return;
            }
            // Goes to no capped log; "?" is sent when no deviceId is stored. Only the newest
            // "device" payload waits in the queue.
            String payload = new JSONObject().put("device", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")").put("app_version", appVersion).put("device_id", this.prefs.getString("deviceId", "?")).put("history", history).toString();
            Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
            enqueueUpload("device", payload);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final synchronized void logError(String category, String message) {
        try {
            Intrinsics.checkNotNullParameter(category, "category");
            Intrinsics.checkNotNullParameter(message, "message");
            if (!isLogsEnabled()) {
                return;
            }
            // The message is cut to 500 characters before storing.
            JSONObject entry = new JSONObject().put("ts", timestamp()).put("category", category).put("message", StringsKt.take(message, 500)).put("app_version", "1.68");
            JSONArray log = this.errorLog;
            Intrinsics.checkNotNull(entry);
            appendCapped(log, entry, 60, "diag_errors");
            enqueueUpload("errors", toPayload(this.errorLog));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final synchronized void logTrace(String stage, Pair... fields) {
        try {
            Intrinsics.checkNotNullParameter(stage, "stage");
            Intrinsics.checkNotNullParameter(fields, "fields");
            if (!isLogsEnabled()) {
                return;
            }
            // "t" is elapsedRealtime in milliseconds, which keeps entries ordered even when the
            // wall clock changes.
            JSONObject entry = new JSONObject().put("ts", timestamp()).put("t", SystemClock.elapsedRealtime()).put("stage", stage);
            for (Pair keyValue : fields) {
                // A null value becomes JSONObject.NULL so its key stays in the entry, since put
                // with null would remove it. A first element that is not a String throws
                // ClassCastException, and that exception is rethrown.
                entry.put((String) keyValue.getFirst(), keyValue.getSecond() == null ? JSONObject.NULL : keyValue.getSecond());
            }
            JSONArray log = this.traceLog;
            Intrinsics.checkNotNull(entry);
            appendCapped(log, entry, 250, "diag_traces");
            enqueueUpload("trace", toPayload(this.traceLog));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void logEvent$default(DiagnosticsLogger logger, String srcCode, String dstCode, boolean ok, long postStopMs, long audioMs, int origChars, int transChars, JSONObject extra, String origText, String transText, int mask, Object marker) {
        // Bits 256 and 512 of mask replace origText and transText with "", which logEvent treats
        // as having no text.
        logger.logEvent(srcCode, dstCode, ok, postStopMs, audioMs, origChars, transChars, extra, (mask & 256) != 0 ? "" : origText, (mask & 512) != 0 ? "" : transText);
    }

    public final synchronized void logEvent(String srcCode, String dstCode, boolean ok, long postStopMs, long audioMs, int origChars, int transChars, JSONObject extra, String origText, String transText) {
        try {
            Intrinsics.checkNotNullParameter(srcCode, "srcCode");
            Intrinsics.checkNotNullParameter(dstCode, "dstCode");
            Intrinsics.checkNotNullParameter(origText, "origText");
            Intrinsics.checkNotNullParameter(transText, "transText");
            if (!isLogsEnabled()) {
                return;
            }
            JSONObject entry = new JSONObject().put("ts", timestamp()).put("src", srcCode).put("dst", dstCode).put("ok", ok).put("postStopMs", postStopMs).put("audioMs", audioMs).put("origChars", origChars).put("transChars", transChars);
            // Text is added only when logsText is on (off by default), cut to 800 characters each,
            // and blank text is left out.
            if (this.prefs.getBoolean("logsText", false)) {
                if (!StringsKt.isBlank(origText)) {
                    entry.put("orig", StringsKt.take(origText, 800));
                }
                if (!StringsKt.isBlank(transText)) {
                    entry.put("trans", StringsKt.take(transText, 800));
                }
            }
            if (extra != null) {
                // opt gives null for a missing key, and put with null removes the key, so absent
                // extras are simply not written.
                entry.put("rawPostStopMs", extra.opt("rawPostStopMs")).put("polishMs", extra.opt("polishMs")).put("tier", extra.opt("tier")).put("quotaUsed", extra.opt("quotaUsed")).put("quotaLimit", extra.opt("quotaLimit"));
            }
            JSONArray log = this.eventLog;
            Intrinsics.checkNotNull(entry);
            appendCapped(log, entry, 60, "diag_events");
            enqueueUpload("latest", toPayload(this.eventLog));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private final String toPayload(JSONArray events) throws JSONException {
        // Each upload carries the whole capped array under "events", up to 60 or 250 entries, not
        // just the newest one.
        String payload = new JSONObject().put("events", events).toString();
        Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
        return payload;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
