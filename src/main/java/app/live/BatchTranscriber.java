/*
 * Uploads a PCM recording as WAV to a batch transcription endpoint on a new thread and reports the
 * outcome through a LiveSession.Listener. runBatch builds the body and URL once, then makes at
 * most five attempts within a 45-second budget. Each attempt waits for connectivity if none is
 * reported, posts with a per-call timeout and sleeps from backoffMs after a failure. A reply
 * becomes a terminal error, a parsed result passed to LiveSession.Companion.dispatchFinal, or a
 * retryable cause kept in lastErr for the final "batch_exhausted" error.
 */
package app.live;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import kotlin.Unit;

import kotlin.concurrent.ThreadsKt;

import kotlin.io.CloseableKt;

import kotlin.ranges.RangesKt;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class BatchTranscriber {
    public static final Companion Companion = new Companion(null);
    /**
     * Waits in milliseconds, indexed by attempt. Together they exceed the 45 s budget, so later
     * waits get cut to the time left.
     */
    private static final long[] DEFAULT_BACKOFF_MS = {1000, 3000, 8000, 18000, 40000};
    private final String anonId;
    private final long[] backoffMs;
    private final String baseUrl;
    private final String clientVer;
    private final Context context;
    private final OkHttpClient httpClient;
    private final String speed;
    private final String token;

    private static void writeAscii(ByteArrayOutputStream out, String str) throws IOException {
        byte[] bytes = str.getBytes(Charsets.US_ASCII);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        out.write(bytes);
    }

    // Little-endian 32-bit value
    private static void writeInt(ByteArrayOutputStream out, int i) {
        // Lowest byte first; e.g. 16000 (0x3E80) is written as 80 3E 00 00.
        out.write(i & 255);
        out.write((i >> 8) & 255);
        out.write((i >> 16) & 255);
        out.write((i >> 24) & 255);
    }

    // Little-endian 16-bit value
    private static void writeShort(ByteArrayOutputStream out, int s) {
        out.write(s & 255);
        out.write((s >> 8) & 255);
    }

    private final void waitForNetwork(long maxWaitMs) {
        if (maxWaitMs <= 0) {
            return;
        }
        long end = SystemClock.elapsedRealtime() + maxWaitMs;
        // Polls every 1.5 s until connectivity appears or the budget ends. An interrupted sleep
        // ends the wait early, and the caller then just tries the request.
        while (SystemClock.elapsedRealtime() < end && !isNetworkAvailable()) {
            try {
                Thread.sleep(1500L);
            } catch (Throwable th) {
                return;
            }
        }
    }

    private final boolean isNetworkAvailable() {
        boolean available;
        try {
            Object obj = this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or any failure below counts as available, so a failed check never
            // blocks the upload. Only a missing network, missing capabilities or no INTERNET
            // capability counts as offline.
            ConnectivityManager connectivityManager = obj instanceof ConnectivityManager ? (ConnectivityManager) obj : null;
            if (connectivityManager == null) {
                return true;
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (caps == null) {
                return false;
            }
            available = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable th) {
            available = true;
        }
        return available;
    }

    // Wraps 16 kHz mono 16-bit PCM in a WAV header
    private final byte[] toWav(byte[] pcm) {
        try {
            int dataSize = pcm.length;
            // The RIFF size is the 36 header bytes after this field plus the data; one second of
            // PCM (32000 bytes) gives 32036 and a 32044-byte file.
            int chunkSize = 36 + dataSize;
            ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
            writeAscii(out, "RIFF");
            writeInt(out, chunkSize);
            writeAscii(out, "WAVE");
            writeAscii(out, "fmt ");
            // fmt body of 16 bytes: format 1 (PCM), one channel, 16000 samples/s, byte rate 16000
            // × 2 = 32000, block align 2, 16 bits. These must match the PCM supplied.
            writeInt(out, 16);
            writeShort(out, 1);
            writeShort(out, 1);
            writeInt(out, 16000);
            writeInt(out, 32000);
            writeShort(out, 2);
            writeShort(out, 16);
            writeAscii(out, "data");
            writeInt(out, dataSize);
            out.write(pcm);
            byte[] wav = out.toByteArray();
            Intrinsics.checkNotNullExpressionValue(wav, "toByteArray(...)");
            return wav;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final void transcribeBatch(byte[] pcm, String pairA, String pairB, String translate, LiveSession.Listener listener) {
        Intrinsics.checkNotNullParameter(pcm, "pcm");
        Intrinsics.checkNotNullParameter(pairA, "pairA");
        Intrinsics.checkNotNullParameter(pairB, "pairB");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // Returns at once; the listener is called on the new thread.
        ThreadsKt.thread(true, false, null, null, -1, () -> runBatch(this, pcm, pairA, pairB, translate, listener));
    }

    private static Unit runBatch(BatchTranscriber transcriber, byte[] pcm, String pairA, String pairB, String translate, LiveSession.Listener listener) {
        byte[] wav = transcriber.toWav(pcm);
        RequestBody body = RequestBody.create(wav, MediaType.get("audio/wav"));
        String url = ApiUrls.INSTANCE.buildBatchUrl(transcriber.token, pairA, pairB, translate, transcriber.speed, transcriber.anonId, transcriber.clientVer);
        // Replaces the default endpoint prefix with the configured baseUrl and keeps the query;
        // with the default baseUrl nothing changes.
        String requestUrl = StringsKt.replace(url, "https://speech-upload.example/v2/transcribe", transcriber.baseUrl, false);
        long recoveryDeadline = SystemClock.elapsedRealtime() + 45000;
        int attempt = 0;
        String lastErr = "unknown";
        while (attempt < 5 && SystemClock.elapsedRealtime() < recoveryDeadline) {
            int nextAttempt = attempt + 1;
            if (!transcriber.isNetworkAvailable()) {
                // The wait is capped at 30 s and at the time left, so an attempt still follows an
                // offline spell.
                transcriber.waitForNetwork(RangesKt.coerceAtMost(recoveryDeadline - SystemClock.elapsedRealtime(), 30000L));
            }
            try {
                // Remaining whole seconds, clamped to 3..30: 45000 ms left gives 30 s, and 2500 ms
                // left gives 2, raised to 3. A late call can therefore run slightly past the
                // deadline.
                long timeoutSec = RangesKt.coerceIn((recoveryDeadline - SystemClock.elapsedRealtime()) / 1000, 3L, 30L);
                Request.Builder reqBuilder = new Request.Builder().url(requestUrl).post(body);
                String token = transcriber.token;
                // The token is also in the query; the bearer header is only added for a non-empty
                // token.
                if (token.length() > 0) {
                    reqBuilder.addHeader("Authorization", "Bearer " + token);
                }
                Request req = reqBuilder.build();
                Call call = transcriber.httpClient.newCall(req);
                try {
                    // If setting the call timeout fails, the client's 15 s connect and 30 s read
                    // timeouts still apply.
                    call.timeout().timeout(timeoutSec, TimeUnit.SECONDS);
                } catch (Throwable th) {
                }
                Response response = call.execute();
                try {
                    ResponseBody responseBody = response.body();
                    String body2 = responseBody != null ? responseBody.string() : null;
                    if (body2 == null) {
                        body2 = "";
                    }
                    // ErrorClassifier only sees non-2xx replies; a reason from it (quota or
                    // oversized audio) is final and stops retrying.
                    String errorReason = response.isSuccessful() ? null : ErrorClassifier.INSTANCE.errorReason(response.code(), body2);
                    if (errorReason != null) {
                        listener.onError(errorReason);
                        CloseableKt.closeFinally(response, null);
                        return Unit.INSTANCE;
                    }
                    if (response.isSuccessful()) {
                        JSONObject bj = null;
                        try {
                            bj = new JSONObject(body2);
                        } catch (Exception e) {
                        }
                        // A 2xx body that is not JSON counts as retryable.
                        if (bj == null) {
                            lastErr = "bad_json";
                        } else {
                            LiveSession.Companion.dispatchFinal(bj, listener);
                            CloseableKt.closeFinally(response, null);
                            return Unit.INSTANCE;
                        }
                    } else if (500 > response.code() || response.code() >= 600) {
                        int code = response.code();
                        if (code != 429 && code != 408) {
                            listener.onError("batch_http_" + response.code());
                            CloseableKt.closeFinally(response, null);
                            return Unit.INSTANCE;
                        }
                        lastErr = "http_" + response.code();
                    } else {
                        lastErr = "http_" + response.code();
                    }
                    CloseableKt.closeFinally(response, null);
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(response, th2);
                    // Rethrown to the outer handlers: an IOException, e.g. while reading the body,
                    // is retried, and anything else ends the batch.
                    throw th2;
                }
            } catch (IOException e2) {
                lastErr = "net_" + e2.getClass().getSimpleName();
            } catch (Throwable th3) {
                listener.onError("batch_err_" + th3.getClass().getSimpleName());
                return Unit.INSTANCE;
            }
            long remain = recoveryDeadline - SystemClock.elapsedRealtime();
            if (remain <= 0) {
                break;
            }
            try {
                long[] backoff = transcriber.backoffMs;
                // The index is the zero-based attempt capped at the last entry, and the wait is
                // capped at the time left. With the defaults, failures 1 to 4 wait 1, 3, 8 and 18
                // s.
                long sleep = RangesKt.coerceAtMost(backoff[RangesKt.coerceAtMost(attempt, backoff.length - 1)], remain);
                Thread.sleep(sleep);
            } catch (Throwable th4) {
            }
            attempt = nextAttempt;
        }
        // Reached after five attempts or when the deadline passes; e.g.
        // "batch_exhausted:http_503".
        listener.onError("batch_exhausted:" + lastErr);
        return Unit.INSTANCE;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    public BatchTranscriber(Context context, String token, String anonId, String clientVer, String speed, String baseUrl, long[] backoffMs) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(anonId, "anonId");
        Intrinsics.checkNotNullParameter(clientVer, "clientVer");
        Intrinsics.checkNotNullParameter(speed, "speed");
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(backoffMs, "backoffMs");
        this.context = context;
        this.token = token;
        this.anonId = anonId;
        this.clientVer = clientVer;
        this.speed = speed;
        this.baseUrl = baseUrl;
        this.backoffMs = backoffMs;
        // Each transcriber builds its own client, whose DnsResolver puts IPv4 addresses first.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS);
        this.httpClient = builder.dns(DnsResolver.INSTANCE).build();
    }

    // Uses the default baseUrl (bit 0x20) and backoffMs (bit 0x40) when their bits are set in mask
    public BatchTranscriber(Context context, String token, String anonId, String clientVer, String speed, String baseUrl, long[] backoffMs, int mask, DefaultConstructorMarker marker) {
        this(context, token, anonId, clientVer, speed, (mask & 32) != 0 ? "https://speech-upload.example/v2/transcribe" : baseUrl, (mask & 64) != 0 ? DEFAULT_BACKOFF_MS : backoffMs);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
