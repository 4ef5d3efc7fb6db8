package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import app.live.DnsResolver;

import b3.b0_2;
import b3.d0_2;
import b3.f0_2;

import d2.d_2;
import d2.e_2;
import d2.h_2;
import d2.i_2;
import d2.j_2;
import d2.o_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p2.b_2;

import s2.k_2;

import y2.n_2;

/**
 * Keeps three capped logs of JSON entries, each mirrored into the "veltanix_translator" preferences.
 * After every append, a snapshot of the whole log goes to sender on one background thread.
 */
public final class DiagnosticsLogger {
    private final Context appContext;
    private final SharedPreferences prefs;

    private final d_2 clientLazy = e_2.a(() -> buildClient());

    private static b0_2 buildClient() {
        return new b0_2.a_2()
            .b(20L, TimeUnit.SECONDS)
            .d(DnsResolver.INSTANCE)
            .a();
    }

    private final HashMap pendingValues = new HashMap();
    private final HashSet pendingKeys = new HashSet();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final JSONArray eventLog;
    private final JSONArray errorLog;
    private final JSONArray traceLog;
    private final r2.o_2 sender;

    public DiagnosticsLogger(Context context, r2.o_2 sender) {
        try {
            k_2.e(context, "context");
            this.appContext = context.getApplicationContext();
            this.prefs = this.appContext.getSharedPreferences("veltanix_translator", 0);
            // The default sender reads prefs, which is assigned above. It is only ever invoked
            // later, from the executor.
            this.sender = sender == null ? (kind, body) -> sendToRemote(this, (String) kind, (String) body) : sender;
            // Stored logs are parsed here. A corrupted stored string makes the constructor throw
            // an unchecked JSONException.
            this.eventLog = new JSONArray(this.prefs.getString("diag_events", "[]"));
            this.errorLog = new JSONArray(this.prefs.getString("diag_errors", "[]"));
            this.traceLog = new JSONArray(this.prefs.getString("diag_traces", "[]"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Default-argument constructor: bit 2 of the mask drops the given sender.
    public DiagnosticsLogger(Context context, r2.o_2 sender, int mask, s2.g_2 marker) {
        this(context, (mask & 2) != 0 ? null : sender);
    }

    /**
     * Logging stays on unless the preference was explicitly set to false.
     */
    private final boolean isLogsEnabled() {
        return this.prefs.getBoolean("logsEnabled", true);
    }

    private final b0_2 getClient() {
        return (b0_2) this.clientLazy.getValue();
    }

    /**
     * Local time without a zone offset, at one-second resolution. A new formatter is made per call
     * because SimpleDateFormat is not thread-safe.
     */
    private final String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Uploads are coalesced per kind. The newest payload replaces any queued one, and a task is
     * submitted only when the kind was not already pending. So ten logs before the task runs send
     * one snapshot.
     */
    private final synchronized void enqueueUpload(String kind, String payload) {
        this.pendingValues.put(kind, payload);
        if (!this.pendingKeys.add(kind)) {
            return;
        }
        DiagnosticsLogger logger = this;
        executor.execute(() -> uploadPending(logger, kind));
    }

    /**
     * Key and value are taken together under the logger's lock. An enqueue arriving after this
     * block therefore schedules a fresh task rather than being lost.
     */
    private static final void uploadPending(DiagnosticsLogger logger, String kind) {
        String payload;
        synchronized (logger) {
            logger.pendingKeys.remove(kind);
            payload = (String) logger.pendingValues.remove(kind);
        }
        if (payload == null) {
            return;
        }
        // Any throwable from the sender ends here, which keeps the executor thread alive. The
        // payload is not retried.
        try {
            i_2.a_2 companion = i_2.d;
            logger.sender.g(kind, payload);
            i_2.b(o_2.a);
        } catch (Throwable th) {
            i_2.a_2 companion2 = i_2.d;
            i_2.b(j_2.a(th));
        }
    }

    /**
     * Drops the oldest entries from the front until at most limit remain; with limit 60 and 61
     * entries, index 0 goes. Then it writes the full array back asynchronously.
     */
    private final void appendCapped(JSONArray array, JSONObject entry, int limit, String key) {
        array.put(entry);
        while (array.length() > limit) {
            array.remove(0);
        }
        this.prefs.edit().putString(key, array.toString()).apply();
    }

    /**
     * Sends only while the stored access token is present and unexpired. Otherwise the payload is
     * dropped, with no refresh attempt.
     */
    private static final o_2 sendToRemote(DiagnosticsLogger logger, String kind, String body) {
        d0_2 request;
        k_2.e(kind, "kind");
        k_2.e(body, "body");
        AuthSession authSession = AuthSession.instance;
        SharedPreferences prefs = logger.prefs;
        k_2.d(prefs, "prefs");
        if (authSession.isAccessValid(prefs)) {
            DiagnosticsRequestBuilder diagnosticsRequestBuilder = DiagnosticsRequestBuilder.instance;
            SharedPreferences prefs2 = logger.prefs;
            k_2.d(prefs2, "prefs");
            request = diagnosticsRequestBuilder.buildRequest(kind, body, authSession.getAccessToken(prefs2));
        } else {
            request = null;
        }
        if (request != null) {
            f0_2 response = logger.getClient().A(request).k();
            try {
                o_2 unit = o_2.a;
            } catch (Throwable th) {
                b_2.a(response, th);
                throw th;
            }
            b_2.a(response, null);
        }
        return o_2.a;
    }

    /**
     * Device info is not stored locally, and this method is not synchronized; only the upload
     * queue is locked. device_id falls back to "?".
     */
    public final void logDeviceInfo(String appVersion, int history) {
        try {
            k_2.e(appVersion, "appVersion");
            if (!isLogsEnabled()) {
                return;
            }
            String payload = new JSONObject().put("device", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")").put("app_version", appVersion).put("device_id", this.prefs.getString("deviceId", "?")).put("history", history).toString();
            k_2.d(payload, "toString(...)");
            enqueueUpload("device", payload);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Keeps the newest 60 errors. app_version is a fixed string, not read from the package.
     */
    public final synchronized void logError(String category, String message) {
        try {
            k_2.e(category, "category");
            k_2.e(message, "message");
            if (!isLogsEnabled()) {
                return;
            }
            JSONObject entry = new JSONObject().put("ts", timestamp()).put("category", category).put("message", n_2.A0(message, 500)).put("app_version", "1.68");
            JSONArray log = this.errorLog;
            k_2.b(entry);
            appendCapped(log, entry, 60, "diag_errors");
            enqueueUpload("errors", toPayload(this.errorLog));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * "t" comes from the monotonic clock, so entries stay ordered even if the wall clock behind
     * "ts" changes. A field named ts, t or stage overwrites that entry value. Traces keep the
     * newest 250.
     */
    public final synchronized void logTrace(String stage, h_2... fields) {
        try {
            k_2.e(stage, "stage");
            k_2.e(fields, "fields");
            if (!isLogsEnabled()) {
                return;
            }
            JSONObject entry = new JSONObject().put("ts", timestamp()).put("t", SystemClock.elapsedRealtime()).put("stage", stage);
            for (h_2 keyValue : fields) {
                // Null values become JSONObject.NULL so the key is still written.
                entry.put((String) keyValue.a(), keyValue.b() == null ? JSONObject.NULL : keyValue.b());
            }
            JSONArray log = this.traceLog;
            k_2.b(entry);
            appendCapped(log, entry, 250, "diag_traces");
            enqueueUpload("trace", toPayload(this.traceLog));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Only mask bits 256 and 512 matter, replacing origText and transText with empty strings.
     * Every other argument passes through.
     */
    public static void logEvent$default(DiagnosticsLogger logger, String srcCode, String dstCode, boolean ok, long postStopMs, long audioMs, int origChars, int transChars, JSONObject extra, String origText, String transText, int mask, Object marker) {
        logger.logEvent(srcCode, dstCode, ok, postStopMs, audioMs, origChars, transChars, extra, (mask & 256) != 0 ? "" : origText, (mask & 512) != 0 ? "" : transText);
    }

    public final synchronized void logEvent(String srcCode, String dstCode, boolean ok, long postStopMs, long audioMs, int origChars, int transChars, JSONObject extra, String origText, String transText) {
        try {
            k_2.e(srcCode, "srcCode");
            k_2.e(dstCode, "dstCode");
            k_2.e(origText, "origText");
            k_2.e(transText, "transText");
            if (!isLogsEnabled()) {
                return;
            }
            JSONObject entry = new JSONObject().put("ts", timestamp()).put("src", srcCode).put("dst", dstCode).put("ok", ok).put("postStopMs", postStopMs).put("audioMs", audioMs).put("origChars", origChars).put("transChars", transChars);
            // Text is included only when the user opted in with logsText, which defaults to false.
            if (this.prefs.getBoolean("logsText", false)) {
                if (!n_2.T(origText)) {
                    entry.put("orig", n_2.A0(origText, 800));
                }
                if (!n_2.T(transText)) {
                    entry.put("trans", n_2.A0(transText, 800));
                }
            }
            if (extra != null) {
                // opt returns null for a missing key, and put with null removes the key. Absent
                // extras are therefore left out rather than written as null.
                entry.put("rawPostStopMs", extra.opt("rawPostStopMs")).put("polishMs", extra.opt("polishMs")).put("tier", extra.opt("tier")).put("quotaUsed", extra.opt("quotaUsed")).put("quotaLimit", extra.opt("quotaLimit"));
            }
            JSONArray log = this.eventLog;
            k_2.b(entry);
            appendCapped(log, entry, 60, "diag_events");
            enqueueUpload("latest", toPayload(this.eventLog));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Wraps the live array. Callers hold the logger's monitor, so the string is a consistent
     * snapshot.
     */
    private final String toPayload(JSONArray events) throws JSONException {
        String payload = new JSONObject().put("events", events).toString();
        k_2.d(payload, "toString(...)");
        return payload;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
