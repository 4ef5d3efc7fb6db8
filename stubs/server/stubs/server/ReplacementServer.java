/*
 * Replacement server (a stand-in for tests and the README run; not the product's servers).
 * One MockWebServer on this machine (127.0.0.x, port 443, TLS with the key and certificate in
 * stubs/server/server.p12; the JVM trusts it through stubs/server/trust.p12) answers every
 * ".example" host name the app's code uses: the live WebSocket and the batch upload (SpeechStandIn),
 * the account service (pairing codes, access and refresh tokens), diagnostics uploads, voice model
 * archives and samples, the update feed with its APK, and /health. Answers are computed from the
 * requests; nothing is fixed.
 *
 * Host names: start() writes the file named by -Djdk.net.hosts.file, mapping every name to the
 * loopback address it bound (the first of 127.0.0.1, .2, ... whose port 443 is free, so JVMs
 * running side by side each get their own); stubs/server/java.security keeps the JVM from caching
 * lookups that failed before that.
 *
 * Under Robolectric every sandbox loads its own copy of this class; the server and its records live
 * in the copy the system class loader holds, and the public methods reach it through call(), so
 * all sandboxes of one JVM share one server.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplacementServer {
    /** Every host name under .example in the app's code (live and other versions). */
    static final List<String> HOSTS = Arrays.asList("stream-relay.example", "relay.example", "live-gateway.example",
            "speech-upload.example", "api.example", "diag.example", "downloads.example", "service.example",
            "web.example", "account.example", "speech-service.example");
    private static final List<String> VOICES = Arrays.asList("ru_dmitri", "ru_denis", "en_cori", "vi_vais1000");
    private static final List<String> DIAG_KINDS = Arrays.asList("latest", "errors", "device", "trace");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long ACCESS_SECONDS = 3600;
    private static final SecureRandom random = new SecureRandom();
    private static final ReplacementServer handle = new ReplacementServer();
    private static final Class<?> home = homeClass();

    // The records below are used only in the home copy.
    private static MockWebServer server;
    private static String address;
    private static File dir;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** {kind, account email, body} of each diagnostics upload. */
    private static final List<String[]> diagUploads = Collections.synchronizedList(new ArrayList<>());
    /** {path, code, body} answers forced by failNext, each used once. */
    private static final List<Object[]> failures = new ArrayList<>();
    private static final Properties updateOverrides = new Properties();
    /** Pairing code, refresh token -> {email, tier, deviceId}; access token -> {email, tier, deviceId, expiry ms}. */
    private static final Map<String, String[]> pairingCodes = new ConcurrentHashMap<>();
    private static final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();

    private ReplacementServer() {
    }

    /** Starts the server once per JVM (later calls return at once) and returns the handle to it. */
    public static synchronized ReplacementServer start() {
        call("serve");
        return handle;
    }

    /** The loopback address the server listens on, port 443. */
    public String address() {
        return call("serve");
    }

    /** "METHOD host path" of every request so far, oldest first. */
    public List<String> requests() {
        return call("requestLines");
    }

    /** The bodies uploaded to /api/diag/kind with a token this server issued, oldest first. */
    public List<String> diagUploads(String kind) {
        return call("diagBodies", kind);
    }

    /** A one-time pairing code for an account, as the account's web page would show it (tier: free or premium). */
    public String issuePairingCode(String email, String tier) {
        return call("newPairingCode", email, tier);
    }

    /** Overrides the versions the update feed offers (stubs/server/update.properties holds the defaults). */
    public void setUpdate(int versionCode, String version, int minSupportedVersionCode) {
        call("overrideUpdate", versionCode, version, minSupportedVersionCode);
    }

    /**
     * The next `times` requests to path are answered with code and body instead. On /v2/live a code
     * of 4000 or more lets the socket open and then closes it with that code and body as reason.
     */
    public void failNext(String path, int times, int code, String body) {
        call("addFailure", path, times, code, body);
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("replacement server on " + start().address() + ":443");
        Thread.currentThread().join();
    }

    // ---- home copy ----

    private static Class<?> homeClass() {
        try {
            return Class.forName(ReplacementServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            return ReplacementServer.class;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String name, Object... args) {
        try {
            for (Method method : home.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return (T) method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized String serve() throws Exception {
        if (server != null) return address;
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        dir = trustStore != null ? new File(trustStore).getAbsoluteFile().getParentFile() : new File("stubs/server");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keys.load(in, PASSWORD);
        }
        X509Certificate certificate = (X509Certificate) keys.getCertificate("server");
        PrivateKey key = (PrivateKey) keys.getKey("server", PASSWORD);
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .heldCertificate(new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate)).build();
        for (int n = 1; server == null; n++) {
            MockWebServer candidate = new MockWebServer();
            candidate.useHttps(tls.sslSocketFactory(), false);
            candidate.setProtocolNegotiationEnabled(false);
            candidate.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return ReplacementServer.dispatch(request);
                }
            });
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) n});
            try {
                candidate.start(loopback, 443);
                server = candidate;
                address = loopback.getHostAddress();
            } catch (BindException e) {
                // Port 443 of this address is taken (another JVM's server): try the next one.
                if (n == 250 || String.valueOf(e.getMessage()).contains("ermission")) throw e;
            }
        }
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null) {
            StringBuilder lines = new StringBuilder("127.0.0.1 localhost\n");
            for (String host : HOSTS) lines.append(address).append(' ').append(host).append('\n');
            File file = new File(hostsFile);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        }
        return address;
    }

    private static List<String> requestLines() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static List<String> diagBodies(String kind) {
        List<String> bodies = new ArrayList<>();
        synchronized (diagUploads) {
            for (String[] upload : diagUploads) if (upload[0].equals(kind)) bodies.add(upload[2]);
        }
        return bodies;
    }

    private static String newPairingCode(String email, String tier) {
        String code = token().substring(0, 8).toUpperCase();
        pairingCodes.put(code, new String[]{email, tier, ""});
        return code;
    }

    private static void overrideUpdate(int versionCode, String version, int minSupportedVersionCode) {
        updateOverrides.setProperty("versionCode", String.valueOf(versionCode));
        updateOverrides.setProperty("version", version);
        updateOverrides.setProperty("minSupportedVersionCode", String.valueOf(minSupportedVersionCode));
    }

    private static void addFailure(String path, int times, int code, String body) {
        synchronized (failures) {
            for (int i = 0; i < times; i++) failures.add(new Object[]{path, code, body});
        }
    }

    private static MockResponse dispatch(RecordedRequest request) {
        // The Host header names the server the app called; the request's own url holds this address.
        String host = String.valueOf(request.getHeader("Host")).replaceFirst(":443$", "");
        HttpUrl url = request.getRequestUrl().newBuilder().host(host).build();
        String path = url.encodedPath();
        requests.add(request.getMethod() + " " + host + " " + path);
        boolean live = host.equals("stream-relay.example") || host.equals("relay.example") || host.equals("live-gateway.example");
        try {
            synchronized (failures) {
                for (Iterator<Object[]> it = failures.iterator(); it.hasNext(); ) {
                    Object[] failure = it.next();
                    if (!failure[0].equals(path)) continue;
                    it.remove();
                    int code = (Integer) failure[1];
                    if (code >= 4000 && live) return new MockResponse().withWebSocketUpgrade(SpeechStandIn.closing(code, (String) failure[2]));
                    return new MockResponse().setResponseCode(code).setBody((String) failure[2]);
                }
            }
            if (live && path.equals("/health")) return json(200, new JSONObject().put("status", "ok").put("time", System.currentTimeMillis()));
            if (live && path.equals("/v2/live")) return SpeechStandIn.live(url);
            if (host.equals("speech-upload.example") && path.equals("/v2/transcribe")) return SpeechStandIn.batch(url, request.getBody().readByteArray());
            if (host.equals("api.example") && path.equals("/api/pair")) return pair(new JSONObject(request.getBody().readUtf8()));
            if (host.equals("api.example") && path.equals("/api/token/refresh")) return refresh(new JSONObject(request.getBody().readUtf8()));
            if (host.equals("diag.example") && path.startsWith("/api/diag/")) return diag(path.substring(10), request);
            if (host.equals("downloads.example")) return download(path);
            return error(404, "not_found");
        } catch (JSONException e) {
            return error(400, "bad_json");
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        }
    }

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static MockResponse error(int code, String error) {
        try {
            return json(code, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse bytes(String type, byte[] body) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(body));
    }

    private static String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- account service stand-in ----

    /** A code issued by issuePairingCode pairs once: tokens for its account, bound to the device. */
    private static MockResponse pair(JSONObject body) throws JSONException {
        String code = body.optString("code").trim();
        if (code.isEmpty()) return error(400, "empty_code");
        String[] account = pairingCodes.remove(code);
        if (account == null) return error(404, "unknown_code");
        String refresh = "rt_" + token();
        refreshTokens.put(refresh, new String[]{account[0], account[1], body.optString("device_id")});
        return json(200, issueAccess(account[0], account[1], body.optString("device_id")).put("refresh_token", refresh));
    }

    /** A refresh token this server issued to the same device gives a new access token; anything else 401. */
    private static MockResponse refresh(JSONObject body) throws JSONException {
        String[] account = refreshTokens.get(body.optString("refresh_token"));
        if (account == null || !account[2].equals(body.optString("device_id"))) return error(401, "invalid_refresh_token");
        return json(200, issueAccess(account[0], account[1], account[2]));
    }

    private static JSONObject issueAccess(String email, String tier, String deviceId) throws JSONException {
        String access = "at_" + token();
        accessTokens.put(access, new Object[]{email, tier, deviceId, System.currentTimeMillis() + ACCESS_SECONDS * 1000});
        return new JSONObject().put("access_token", access).put("expires_in", ACCESS_SECONDS).put("email", email).put("tier", tier);
    }

    /** {email, tier} of an access token this server issued and that is still valid, else null. */
    static String[] account(String token) {
        Object[] entry = accessTokens.get(token);
        if (entry == null || (Long) entry[3] < System.currentTimeMillis()) return null;
        return new String[]{(String) entry[0], (String) entry[1]};
    }

    /** Why a token is refused: token_expired for one this server issued, token_invalid for any other. */
    static String tokenError(String token) {
        return accessTokens.containsKey(token) ? "token_expired" : "token_invalid";
    }

    // ---- diagnostics, downloads, update feed ----

    private static MockResponse diag(String kind, RecordedRequest request) throws JSONException {
        String authorization = String.valueOf(request.getHeader("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String[] account = account(token);
        if (account == null) return error(401, tokenError(token));
        if (!DIAG_KINDS.contains(kind)) return error(404, "unknown_kind");
        String body = request.getBody().readUtf8();
        new JSONObject(body);
        diagUploads.add(new String[]{kind, account[0], body});
        return json(200, new JSONObject().put("stored", diagBodies(kind).size()));
    }

    private static MockResponse download(String path) throws Exception {
        if (path.equals("/translator/update.json")) return json(200, updateFeed());
        Properties update = update();
        if (path.equals("/translator/translator-" + update.getProperty("versionCode") + ".apk")) {
            return bytes("application/vnd.android.package-archive", Files.readAllBytes(new File(dir, "sample.apk").toPath()));
        }
        String id = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.(zip|mp3)$", "");
        if (!VOICES.contains(id)) return error(404, "not_found");
        if (path.equals("/tts-models/" + id + ".zip")) return bytes("application/zip", voiceModel(id));
        if (path.equals("/tts-models/samples/" + id + ".mp3")) return bytes("audio/mpeg", sample(id));
        return error(404, "not_found");
    }

    private static Properties update() throws IOException {
        Properties update = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dir, "update.properties")), StandardCharsets.UTF_8)) {
            update.load(in);
        }
        update.putAll(updateOverrides);
        return update;
    }

    /** The feed UpdateInfoParser reads; size and sha256 are those of the APK served. */
    private static JSONObject updateFeed() throws Exception {
        Properties update = update();
        byte[] apk = Files.readAllBytes(new File(dir, "sample.apk").toPath());
        int versionCode = Integer.parseInt(update.getProperty("versionCode"));
        return new JSONObject().put("versionCode", versionCode).put("version", update.getProperty("version"))
                .put("minSupportedVersionCode", Integer.parseInt(update.getProperty("minSupportedVersionCode", "0")))
                .put("release_notes", update.getProperty("release_notes", "")).put("release_notes_en", update.getProperty("release_notes_en", ""))
                .put("download_url", "https://downloads.example/translator/translator-" + versionCode + ".apk")
                .put("size", apk.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }

    /** A small voice archive with what VoiceModelManager and OnnxTtsEngine look for at its root. */
    private static byte[] voiceModel(String id) throws IOException {
        StringBuilder tokens = new StringBuilder("_ 0\n");
        for (char c = 'a'; c <= 'z'; c++) tokens.append(c).append(' ').append(c - 'a' + 1).append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, "model.onnx", "stand-in voice model " + id + " (replacement server)\nsample_rate=22050\n");
            entry(zip, "tokens.txt", tokens.toString());
            entry(zip, "espeak-ng-data/", null);
            entry(zip, "espeak-ng-data/voice", id.substring(0, 2) + "\n");
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        if (text != null) zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** One second of silent MPEG-1 Layer III (128 kbit/s, 44.1 kHz, mono) titled with the voice id. */
    private static byte[] sample(String id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] title = ("\u0000" + id).getBytes(StandardCharsets.ISO_8859_1);
        int tagSize = 10 + title.length;
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) tagSize});
        out.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte) title.length, 0, 0});
        out.write(title);
        for (int frame = 0; frame < 39; frame++) {
            byte[] bytes = new byte[417];
            bytes[0] = (byte) 0xFF;
            bytes[1] = (byte) 0xFB;
            bytes[2] = (byte) 0x90;
            bytes[3] = (byte) 0xC4;
            out.write(bytes);
        }
        return out.toByteArray();
    }
}
