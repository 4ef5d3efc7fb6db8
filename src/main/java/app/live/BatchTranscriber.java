package app.live;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import b3.a0_2;
import b3.b0_2;
import b3.d0_2;
import b3.e0_2;
import b3.f0_2;
import b3.g0_2;

import d2.o_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import p2.b_2;

import s2.g_2;
import s2.k_2;

import y2.n_2;

public final class BatchTranscriber {
    public static final Companion Companion = new Companion(null);
    /**
     * Pauses in milliseconds between attempts, chosen by attempt index.
     */
    private static final long[] DEFAULT_BACKOFF_MS = {1000, 3000, 8000, 18000, 40000};
    private final String anonId;
    private final long[] backoffMs;
    private final String baseUrl;
    private final String clientVer;
    private final Context context;
    private final b0_2 httpClient;
    private final String speed;
    private final String token;

    private static void writeAscii(ByteArrayOutputStream out, String str) throws IOException {
        byte[] bytes = str.getBytes(y2.d_2.f);
        k_2.d(bytes, "getBytes(...)");
        out.write(bytes);
    }

    // Little-endian 32-bit value
    private static void writeInt(ByteArrayOutputStream out, int i) {
        // Example: 16000 is 0x3E80, written as 0x80 0x3E 0x00 0x00.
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

    private final void waitForNetwork(long deadlineRemaining) {
        // A non-positive budget returns at once without checking the network.
        if (deadlineRemaining <= 0) {
            return;
        }
        long end = SystemClock.elapsedRealtime() + deadlineRemaining;
        // Polls every 1.5 s until the network is back or the budget ends. Any throw from sleep,
        // including interruption, ends the wait early.
        while (SystemClock.elapsedRealtime() < end && !isNetworkAvailable()) {
            try {
                Thread.sleep(1500L);
            } catch (Throwable th) {
                return;
            }
        }
    }

    private final boolean isNetworkAvailable() {
        Object available;
        try {
            // When connectivity cannot be queried, the network is assumed present so attempts
            // still run.
            Object obj = this.context.getSystemService("connectivity");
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
            // 12 is NetworkCapabilities.NET_CAPABILITY_INTERNET.
            available = Boolean.valueOf(caps.hasCapability(12));
        } catch (Throwable th) {
            available = true;
        }
        return !((Boolean) available).booleanValue() ? false : true;
    }

    // Wraps 16 kHz mono 16-bit PCM in a WAV header
    private final byte[] toWav(byte[] pcm) {
        try {
            int dataSize = pcm.length;
            // RIFF size is the file size minus 8. Example: 32000 bytes of PCM (1 s) gives 32036,
            // and the output is 32044 bytes.
            int chunkSize = 36 + dataSize;
            ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
            writeAscii(out, "RIFF");
            writeInt(out, chunkSize);
            writeAscii(out, "WAVE");
            writeAscii(out, "fmt ");
            // fmt chunk of 16 bytes, format 1 (PCM), 1 channel.
            writeInt(out, 16);
            writeShort(out, 1);
            writeShort(out, 1);
            writeInt(out, 16000);
            // Byte rate 16000 samples × 2 bytes = 32000; block align 2; 16 bits per sample.
            writeInt(out, 32000);
            writeShort(out, 2);
            writeShort(out, 16);
            writeAscii(out, "data");
            writeInt(out, dataSize);
            out.write(pcm);
            byte[] wav = out.toByteArray();
            k_2.d(wav, "toByteArray(...)");
            return wav;
        } catch (Throwable th) {
            // Throws the original exception unchanged, including checked ones.
            throw rethrow(th);
        }
    }

    public final void transcribeBatch(byte[] pcm, String pairA, String pairB, String translate, LiveSession.Listener listener) {
        k_2.e(pcm, "pcm");
        k_2.e(pairA, "pairA");
        k_2.e(pairB, "pairB");
        k_2.e(listener, "listener");
        BatchTranscriber transcriber = this;
        // The outcome reaches the caller only through listener callbacks.
        h2.a_2.b(false, false, null, null, 0, () -> runBatch(transcriber, pcm, pairA, pairB, translate, listener), 31, null);
    }

    private static o_2 runBatch(BatchTranscriber transcriber, byte[] pcm, String pairA, String pairB, String translate, LiveSession.Listener listener) {
        byte[] wav = transcriber.toWav(pcm);
        e0_2 body = e0_2.a_2.e(e0_2.a, wav, a0_2.e.a("audio/wav"), 0, 0, 6, null);
        String url = ApiUrls.INSTANCE.buildBatchUrl(transcriber.token, pairA, pairB, translate, transcriber.speed, transcriber.anonId, transcriber.clientVer);
        String str = transcriber.baseUrl;
        String requestUrl = n_2.x(url, "https://speech-upload.example/v2/transcribe", str, false, 4, (Object) null);
        // One 45 s budget covers every attempt, network wait and pause, and there are at most 5
        // attempts.
        long recoveryDeadline = SystemClock.elapsedRealtime() + 45000;
        int attempt = 0;
        String lastErr = "unknown";
        while (attempt < 5 && SystemClock.elapsedRealtime() < recoveryDeadline) {
            int nextAttempt = attempt + 1;
            if (!transcriber.isNetworkAvailable()) {
                // The network wait uses the remaining budget, with 30000 ms passed as the second
                // bound.
                transcriber.waitForNetwork(v2.d_2.d(recoveryDeadline - SystemClock.elapsedRealtime(), 30000L));
            }
            try {
                // The per-call timeout comes from the whole seconds left, with 3 and 30 passed as
                // bounds.
                long timeoutSec = v2.d_2.g((recoveryDeadline - SystemClock.elapsedRealtime()) / 1000, 3L, 30L);
                d0_2.a_2 reqBuilder = new d0_2.a_2().p(requestUrl).m(body);
                String str2 = transcriber.token;
                // An empty token sends no Authorization header.
                if (str2.length() > 0) {
                    reqBuilder.a("Authorization", "Bearer " + str2);
                }
                d0_2 req = reqBuilder.b();
                b3.e_2 call = transcriber.httpClient.A(req);
                try {
                    // If setting the per-call timeout throws, the call still runs.
                    call.a().g(timeoutSec, TimeUnit.SECONDS);
                } catch (Throwable th) {
                }
                f0_2 response = call.k();
                try {
                    g0_2 responseBody = response.u();
                    String body2 = responseBody != null ? responseBody.z() : null;
                    if (body2 == null) {
                        body2 = "";
                    }
                    // Quota and oversize errors are reported once and never retried.
                    String errorReason = response.F() ? null : ErrorClassifier.INSTANCE.errorReason(response.z(), body2);
                    if (errorReason != null) {
                        listener.onError(errorReason);
                        b_2.a(response, null);
                        return o_2.a;
                    }
                    if (response.F()) {
                        JSONObject bj = null;
                        try {
                            bj = new JSONObject(body2);
                        } catch (Exception e) {
                        }
                        // A success with an unparseable body is retried and recorded as bad_json.
                        if (bj == null) {
                            lastErr = "bad_json";
                        } else {
                            LiveSession.Companion.dispatchFinal(bj, listener);
                            b_2.a(response, null);
                            return o_2.a;
                        }
                    } else if (500 > response.z() || response.z() >= 600) {
                        int code = response.z();
                        if (code != 429 && code != 408) {
                            listener.onError("batch_http_" + response.z());
                            b_2.a(response, null);
                            return o_2.a;
                        }
                        lastErr = "http_" + response.z();
                    } else {
                        lastErr = "http_" + response.z();
                    }
                    b_2.a(response, null);
                } catch (Throwable th2) {
                    b_2.a(response, th2);
                    throw th2;
                }
            } catch (IOException e2) {
                // I/O failures are retried. The last one is reported as, for example,
                // net_SocketTimeoutException.
                lastErr = "net_" + e2.getClass().getSimpleName();
            } catch (Throwable th3) {
                // Any other throwable ends the run immediately.
                listener.onError("batch_err_" + th3.getClass().getSimpleName());
                return o_2.a;
            }
            long remain = recoveryDeadline - SystemClock.elapsedRealtime();
            // Once the budget is spent, the run skips the pause and reports exhaustion.
            if (remain <= 0) {
                break;
            }
            try {
                long[] backoff = transcriber.backoffMs;
                // The pause is chosen from backoffMs by attempt index, together with remain.
                long sleep = v2.d_2.d(backoff[v2.d_2.c(attempt, backoff.length - 1)], remain);
                Thread.sleep(sleep);
            } catch (Throwable th4) {
            }
            attempt = nextAttempt;
        }
        // Example: five 503 responses give batch_exhausted:http_503.
        listener.onError("batch_exhausted:" + lastErr);
        return o_2.a;
    }

    /**
     * Lets a checked exception pass through a method that does not declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    public BatchTranscriber(Context context, String token, String anonId, String clientVer, String speed, String baseUrl, long[] backoffMs) {
        k_2.e(context, "context");
        k_2.e(token, "token");
        k_2.e(anonId, "anonId");
        k_2.e(clientVer, "clientVer");
        k_2.e(speed, "speed");
        k_2.e(baseUrl, "baseUrl");
        k_2.e(backoffMs, "backoffMs");
        this.context = context;
        this.token = token;
        this.anonId = anonId;
        this.clientVer = clientVer;
        this.speed = speed;
        this.baseUrl = baseUrl;
        this.backoffMs = backoffMs;
        b0_2.a_2 builder = new b0_2.a_2().c(15L, TimeUnit.SECONDS).O(30L, TimeUnit.SECONDS);
        this.httpClient = builder.d(DnsResolver.INSTANCE).a();
    }

    // Uses the default baseUrl (bit 0x20) and backoffMs (bit 0x40) when their bits are set in mask
    public BatchTranscriber(Context context, String token, String anonId, String clientVer, String speed, String baseUrl, long[] backoffMs, int mask, g_2 marker) {
        this(context, token, anonId, clientVer, speed, (mask & 32) != 0 ? "https://speech-upload.example/v2/transcribe" : baseUrl, (mask & 64) != 0 ? DEFAULT_BACKOFF_MS : backoffMs);
    }

    public static final class Companion {
        public Companion(g_2 marker) {
            this();
        }

        private Companion() {
        }
    }
}
