/*
 * Drives BatchTranscriber's upload against a local ReplacementServer that can be told to fail the
 * next N requests to a path with a given status and body. The upload helper marks the Robolectric
 * network as having internet access. It then starts a transcription with a single retry delay and
 * returns the first listener event, waiting up to 30 seconds. The tests check which failures are
 * retried until a final arrives and which end the upload at once with a reason.
 */
package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubs.server.ReplacementServer;

/** The batch upload that a failed live session falls back to, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BatchTranscriberTest {
    /**
     * Listener events arrive here as strings. Each upload consumes one, and tests check that
     * nothing extra is left behind.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final LiveSession.Listener listener = new LiveSession.Listener() {
        @Override
        public void onReady(boolean partials, String route) {
        }

        @Override
        public void onFinal(String original, String sourceName, List<Pair<String, String>> translations, JSONObject server) {
            // Digits, dots and minus signs in the original are collapsed to N, so the summary's
            // measured values don't tie the assertion to the synthesized audio. For example, "[1.5
            // s of speech" becomes "[N s of speech".
            events.add("final " + original.replaceAll("[\\d.-]+", "N") + " " + translations.size());
        }

        @Override
        public void onError(String reason) {
            events.add("error " + reason);
        }
    };

    private String upload(byte[] pcm) throws InterruptedException {
        // The device's network has internet access, as BatchTranscriber checks before each attempt.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The token is empty, the speed is "econom", the retry-delay array has one value of 10,
        // and the translate target is null, so the language pair is used.
        new BatchTranscriber(RuntimeEnvironment.getApplication(), "", "batch-device", "1.68", "econom",
                "https://speech-upload.example/v2/transcribe", new long[]{10})
                .transcribeBatch(pcm, "английский", "немецкий", null, listener);
        // poll returns null on timeout, which then fails the caller's assertEquals.
        return events.poll(30, TimeUnit.SECONDS);
    }

    private static byte[] tone() {
        // 32000 bytes of 16-bit samples is 16000 samples, one second at 16000 Hz. The loop writes
        // a 200 Hz sine of amplitude 8000, low byte first.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length; i += 2) {
            // i / 2 turns the byte offset into a sample index before dividing by the sample rate.
            // For example, i = 160 gives sample 80, at 0.005 s.
            int sample = (int) (8000 * Math.sin(2 * Math.PI * 200 * i / 2 / 16000.0));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    @Test
    public void serverErrorsAreRetriedUntilAFinal() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // After two 503s the transcriber retries and succeeds, reporting one final with one
        // translation.
        server.failNext("/v2/transcribe", 2, 503, "");
        assertEquals("final [N s of speech, N dBFS] 1", upload(tone()));
        // Five consecutive 503s are more than it retries, so it ends with batch_exhausted and the
        // last status.
        server.failNext("/v2/transcribe", 5, 503, "");
        assertEquals("error batch_exhausted:http_503", upload(tone()));
        // Each upload produced exactly one event, so the retries emitted nothing of their own.
        assertTrue(events.isEmpty());
    }

    @Test
    public void quotaOversizeAndClientErrorsEndWithoutRetry() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // A 429 whose body says quota_exceeded ends the upload at once, and the reason carries the
        // limit of 30.
        server.failNext("/v2/transcribe", 1, 429, "{\"error\":\"quota_exceeded\",\"limit\":30}");
        assertEquals("error quota_exceeded:30", upload(tone()));
        server.failNext("/v2/transcribe", 1, 413, "");
        assertEquals("error audio_too_large:http_413", upload(tone()));
        // A 400 that is not about audio size ends as batch_http_400, also without retry.
        server.failNext("/v2/transcribe", 1, 400, "{\"error\":\"bad_audio\"}");
        assertEquals("error batch_http_400", upload(tone()));
        // Only one failure was queued per step, so a later upload gets a normal final again.
        assertEquals("final [N s of speech, N dBFS] 1", upload(tone()));
    }
}
