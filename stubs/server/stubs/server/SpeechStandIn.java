/*
 * Stand-in for the speech recognition and translation service behind wss://.../v2/live and
 * https://speech-upload.example/v2/transcribe (part of the replacement server; not the real
 * service). Nothing is recognised or translated: a transcript describes the audio received (its
 * length and loudness), a translation is the input marked with each target language of the pair
 * ("[vi] hello"), and the quota counts the audio minutes and text calls each device used.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both upload and live requests draw on the same static per-device maps, so audio sent over one
 * path counts against the other until the process ends. Each device is keyed by its anon
 * parameter, which becomes the text "null" when that parameter is absent.
 */
final class SpeechStandIn {
    /** The language prompts the app sends in pair= (LanguageCatalog), with their codes. */
    private static final Map<String, String> codes = new HashMap<>();
    private static final String[] PROMPTS = {"русский", "ru", "казахский", "kk", "киргизский", "ky", "английский", "en",
            "вьетнамский", "vi", "испанский", "es", "китайский", "zh", "тайский", "th", "французский", "fr", "немецкий", "de",
            "итальянский", "it", "португальский", "pt", "японский", "ja", "корейский", "ko", "турецкий", "tr",
            "индонезийский", "id", "арабский", "ar", "хинди", "hi", "непальский", "ne"};
    /** 540 s of 16 kHz 16-bit mono, the app's own record limit. */
    private static final int MAX_PCM_BYTES = 17280000;
    private static final int MAX_TEXT = 5000;
    private static final int OPENS_PER_MINUTE = 120;
    /** Per device: audio milliseconds used, text calls made, times of the last live sockets opened. */
    private static final Map<String, Long> audioMs = new ConcurrentHashMap<>();
    private static final Map<String, Integer> textCalls = new ConcurrentHashMap<>();
    private static final Map<String, Deque<Long>> opened = new HashMap<>();

    static {
        for (int i = 0; i < PROMPTS.length; i += 2) {
            codes.put(PROMPTS[i], PROMPTS[i + 1]);
            codes.put(PROMPTS[i + 1], PROMPTS[i + 1]);
        }
    }

    private SpeechStandIn() {
    }

    /** Limits by tier: audio minutes, text calls. */
    private static int minuteLimit(String tier) {
        return tier.equals("premium") ? 600 : tier.equals("free") ? 120 : 60;
    }

    private static int callLimit(String tier) {
        return tier.equals("premium") ? 50000 : tier.equals("free") ? 5000 : 1000;
    }

    /** The codes of a "source,target" pair, or null when a language is unknown. */
    private static String[] languages(String pair) {
        String[] parts = String.valueOf(pair).split(",");
        if (parts.length != 2) return null;
        String[] result = {codes.get(parts[0].trim()), codes.get(parts[1].trim())};
        return result[0] == null || result[1] == null || result[0].equals(result[1]) ? null : result;
    }

    /** The text, source language and translations of a final or partial, plus the quota it leaves. */
    private static JSONObject result(String event, String text, String[] langs, String device, String tier) throws JSONException {
        JSONArray translations = new JSONArray();
        if (!text.isEmpty()) translations.put(new JSONObject().put("lang", langs[1]).put("text", "[" + langs[1] + "] " + text));
        double used = audioMs.getOrDefault(device, 0L) / 60000.0;
        int limit = minuteLimit(tier);
        JSONObject o = new JSONObject();
        if (event != null) o.put("event", event);
        return o.put("text", text).put("sourceLang", langs[0]).put("translations", translations)
                .put("quotaUsed", Math.round(used * 100) / 100.0).put("quotaLimit", limit)
                .put("premiumMinutesLeft", tier.equals("premium") ? Math.max(0, Math.round((limit - used) * 100) / 100.0) : 0)
                .put("tier", tier).put("bucket", tier.equals("anon") ? "device" : "account");
    }

    /** "[2.4 s of speech, -18 dBFS]" for 16-bit little-endian PCM; "" when it is silent. */
    private static String describe(byte[] pcm, int offset, int length, int rate) {
        double sum = 0;
        for (int i = offset; i + 1 < offset + length; i += 2) {
            double sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sum += sample * sample;
        }
        double rms = length < 2 ? 0 : Math.sqrt(sum / (length / 2));
        double db = 20 * Math.log10(Math.max(rms, 1e-9) / 32768);
        if (db < -60) return "";
        return String.format(Locale.ROOT, "[%.1f s of speech, %.0f dBFS]", length / 2.0 / rate, db);
    }

    // ---- /v2/transcribe ----

    static MockResponse batch(HttpUrl url, byte[] wav) throws JSONException {
        String token = String.valueOf(url.queryParameter("token"));
        String device = String.valueOf(url.queryParameter("anon"));
        String[] account = ReplacementServer.account(token);
        if (!token.isEmpty() && account == null) return ReplacementServer.error(401, ReplacementServer.tokenError(token));
        String tier = account == null ? "anon" : account[1];
        String translate = url.queryParameter("translate");
        String[] langs = translate != null ? new String[]{"", codes.get(translate)} : languages(url.queryParameter("pair"));
        if (langs == null || langs[1] == null) return ReplacementServer.error(400, "unknown_route");
        if (wav.length > 44 + MAX_PCM_BYTES) return ReplacementServer.error(413, "audio_too_large");
        if (wav.length < 44 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 4).equals("WAVE")) return ReplacementServer.error(400, "bad_audio");
        int limit = minuteLimit(tier);
        if (audioMs.getOrDefault(device, 0L) >= limit * 60000L) {
            return ReplacementServer.json(429, new JSONObject().put("error", "quota_exceeded").put("limit", limit));
        }
        int rate = (wav[24] & 0xFF) | (wav[25] & 0xFF) << 8 | (wav[26] & 0xFF) << 16;
        audioMs.merge(device, (wav.length - 44) * 1000L / 2 / rate, Long::sum);
        String route = "fast".equals(url.queryParameter("speed")) || url.queryParameter("speed") == null && tier.equals("premium") ? "fast" : "econom";
        return ReplacementServer.json(200, result(null, describe(wav, 44, wav.length - 44, rate), langs, device, tier).put("route", route));
    }

    // ---- /v2/live ----

    static MockResponse live(HttpUrl url) {
        return new MockResponse().withWebSocketUpgrade(new LiveSocket(url));
    }

    /** A socket that opens and closes at once with code and reason (ReplacementServer.failNext). */
    static WebSocketListener closing(int code, String reason) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.close(code, reason);
            }
        };
    }

    /** One live session: audio mode (rate, codec, pair, speed) or text mode (text=1). */
    private static final class LiveSocket extends WebSocketListener {
        private final HttpUrl url;
        private final boolean textMode;
        private final boolean pcm;
        private final String device;
        private final long openedAt = System.currentTimeMillis();
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private String tier = "anon";
        private String[] langs;
        private String route;
        private int packets;
        private int seq;
        private int partialAt;

        LiveSocket(HttpUrl url) {
            this.url = url;
            this.textMode = "1".equals(url.queryParameter("text"));
            this.pcm = !"opus".equals(url.queryParameter("codec"));
            this.device = String.valueOf(url.queryParameter("anon"));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            String token = String.valueOf(url.queryParameter("token"));
            String[] account = ReplacementServer.account(token);
            if (account != null) tier = account[1];
            langs = languages(url.queryParameter("pair"));
            if (token.isEmpty() && device.isEmpty()) {
                webSocket.close(4401, "unauthorized");
            } else if (!token.isEmpty() && account == null) {
                webSocket.close(4402, ReplacementServer.tokenError(token));
            } else if (langs == null) {
                webSocket.close(4404, "unknown_route");
            } else if (!opening()) {
                webSocket.close(4429, "rate_limited");
            } else if (!textMode && audioMs.getOrDefault(device, 0L) >= minuteLimit(tier) * 60000L) {
                webSocket.close(4403, "quota_exceeded");
            } else if (!textMode) {
                // Fast needs a premium account; everything else runs on the economy route, with partials.
                route = "fast".equals(url.queryParameter("speed")) && tier.equals("premium") ? "fast" : "econom";
                send(webSocket, new JSONObject(Map.of("event", "ready", "partials", route.equals("econom"), "route", route)));
            }
        }

        /** Counts this socket against the device's opens of the last minute; false past the limit. */
        private boolean opening() {
            synchronized (opened) {
                Deque<Long> times = opened.computeIfAbsent(device, k -> new ArrayDeque<>());
                while (!times.isEmpty() && times.peekFirst() < openedAt - 60000) times.removeFirst();
                times.addLast(openedAt);
                return times.size() <= OPENS_PER_MINUTE;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (textMode || route == null) return;
            synchronized (audio) {
                audio.write(bytes.toByteArray(), 0, bytes.size());
                packets++;
            }
            // Economy sends a partial for each further second of audio.
            if (route.equals("econom") && pcm && audio.size() - partialAt >= 32000) partial(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String event = message.optString("event");
                if (textMode && event.equals("text")) {
                    translate(webSocket, message.optString("text"));
                } else if (!textMode && route != null && event.equals("flush")) {
                    partial(webSocket);
                } else if (!textMode && route != null && event.equals("end")) {
                    finish(webSocket);
                }
            } catch (JSONException e) {
                send(webSocket, new JSONObject(Map.of("event", "error", "reason", "bad_message")));
            }
        }

        private void translate(WebSocket webSocket, String text) throws JSONException {
            String input = text.trim();
            if (input.isEmpty()) {
                send(webSocket, new JSONObject().put("event", "error").put("reason", "empty_text"));
            } else if (input.length() > MAX_TEXT) {
                send(webSocket, new JSONObject().put("event", "error").put("reason", "text_too_large").put("unit", "chars"));
            } else if (textCalls.getOrDefault(device, 0) >= callLimit(tier)) {
                send(webSocket, new JSONObject().put("event", "error").put("reason", "quota_exceeded").put("unit", "calls"));
            } else {
                textCalls.merge(device, 1, Integer::sum);
                send(webSocket, result("final", input, langs, device, tier).put("seq", 1).put("route", "text"));
            }
        }

        private String transcript() {
            synchronized (audio) {
                if (pcm) return describe(audio.toByteArray(), 0, audio.size(), 16000);
                return packets == 0 ? "" : String.format(Locale.ROOT, "[%.1f s of speech, opus]", packets * 0.02);
            }
        }

        private void partial(WebSocket webSocket) {
            if (seq > 0 && audio.size() == partialAt) return;
            partialAt = audio.size();
            String text = transcript();
            if (text.isEmpty()) return;
            try {
                send(webSocket, result("partial", text, langs, device, tier).put("seq", ++seq));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** After end: working, then the final for everything received (counted against the quota), or empty_audio. */
        private void finish(WebSocket webSocket) throws JSONException {
            long endAt = System.currentTimeMillis();
            send(webSocket, new JSONObject().put("event", "working").put("elapsedMs", endAt - openedAt));
            String text = transcript();
            if (text.isEmpty()) {
                send(webSocket, new JSONObject().put("event", "error").put("reason", "empty_audio"));
                return;
            }
            audioMs.merge(device, pcm ? audio.size() / 32L : packets * 20L, Long::sum);
            send(webSocket, result("final", text, langs, device, tier).put("seq", ++seq).put("route", route)
                    .put("rawPostStopMs", System.currentTimeMillis() - endAt).put("polishMs", 0));
        }

        private static void send(WebSocket webSocket, JSONObject message) {
            webSocket.send(message.toString());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }
}
