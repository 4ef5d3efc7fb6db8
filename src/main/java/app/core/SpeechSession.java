/*
 * Implements the Ports interface that LiveSpeechSession drives. It supplies audio capture, voice
 * detection, live and batch translation, auth tokens, settings, logging, a clock and main-thread
 * scheduling. Each factory method wraps a concrete audio or network object in an adapter from this
 * package. One main-looper Handler carries every posted and delayed task, including the degraded
 * notice. Tokens and settings come from the given SharedPreferences, through AuthSession and fixed
 * keys.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.live.BatchTranscriber;
import app.live.LiveSession;

import app.livespeech.LiveSpeechSession;

import audio.AudioCapture;
import audio.SpeechDetector;

import java.util.Arrays;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SpeechSession implements LiveSpeechSession.Ports {
    /**
     * Set when the first degraded notice is posted and never cleared in this class, so onDegraded
     * runs at most once per instance.
     */
    private boolean degradedPosted;
    private final Context context;
    private final String deviceId;
    private final DiagnosticsLogger diagnostics;
    private final Function0 onDegraded;
    /**
     * Invoked on each getLanguages call, so the current language pair is read fresh rather than
     * captured at construction.
     */
    private final Function0 languages;
    private final SharedPreferences prefs;
    private final Function0 refreshAction;
    private final Handler handler;

    /**
     * The Handler is bound to the main Looper here, so callbacks posted from any thread run on the
     * UI thread.
     */
    public SpeechSession(Context ctx, SharedPreferences prefs, DiagnosticsLogger diag, String deviceId, Function0 languages, Function0 refresh, Function0 onDegraded) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(diag, "diag");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(languages, "pair");
        Intrinsics.checkNotNullParameter(refresh, "refresh");
        Intrinsics.checkNotNullParameter(onDegraded, "onDegraded");
        this.context = ctx;
        this.prefs = prefs;
        this.diagnostics = diag;
        this.deviceId = deviceId;
        this.languages = languages;
        this.refreshAction = refresh;
        this.onDegraded = onDegraded;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private static final void invokeAction(Function0 action) {
        action.invoke();
    }

    private static final void notifyDegraded(SpeechSession session) {
        session.onDegraded.invoke();
    }

    @Override
    public LiveSpeechSession.Recorder createRecorder(Function1 onPcm) {
        Intrinsics.checkNotNullParameter(onPcm, "onPcm");
        return new PlayerHandle(new AudioCapture(onPcm));
    }

    @Override
    public String getAccessToken() {
        AuthSession authSession = AuthSession.INSTANCE;
        if (authSession.isAccessValid(this.prefs)) {
            return authSession.getAccessToken(this.prefs);
        }
        if (!authSession.hasRefreshToken(this.prefs)) {
            return "";
        }
        this.refreshAction.invoke();
        // Report the degraded state only once per session
        if (!this.degradedPosted) {
            this.degradedPosted = true;
            // Posting keeps onDegraded on the main thread even when the token is requested from
            // another thread.
            this.handler.post(() -> notifyDegraded(this));
        }
        return "";
    }

    @Override
    public void postDelayed(Runnable r, long delayMs) {
        Intrinsics.checkNotNullParameter(r, "r");
        this.handler.postDelayed(r, delayMs);
    }

    @Override
    public void batchTranscribe(String token, String speed, byte[] pcm, Lang langA, Lang langB, LiveSession.Listener listener) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(speed, "speed");
        Intrinsics.checkNotNullParameter(pcm, "pcm");
        Intrinsics.checkNotNullParameter(langA, "a");
        Intrinsics.checkNotNullParameter(langB, "b");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // Uses the application context so the transcriber holds no reference to ctx itself,
        // whatever that context's lifetime. Languages are passed by prompt, not by code.
        Context applicationContext = this.context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // 96: Kotlin default-argument bitmask
        new BatchTranscriber(applicationContext, token, this.deviceId, "1.68", speed, null, null, 96, null).transcribeBatch(pcm, langA.getPrompt(), langB.getPrompt(), null, listener);
    }

    @Override
    public void logEvent(String stage, Pair... fields) {
        Intrinsics.checkNotNullParameter(stage, "stage");
        Intrinsics.checkNotNullParameter(fields, "fields");
        // Copies the varargs array before passing it on, so the logger never shares the caller's
        // array.
        this.diagnostics.logTrace(stage, Arrays.copyOf(fields, fields.length));
    }

    @Override
    public boolean hasNetwork() {
        // A missing ConnectivityManager counts as online, while no active network or no
        // capabilities counts as offline. Otherwise only the INTERNET capability is checked, which
        // does not mean the connection has been validated.
        Object systemService = this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        if (cm == null) {
            return true;
        }
        Network net = cm.getActiveNetwork();
        if (net == null) {
            return false;
        }
        NetworkCapabilities cap = cm.getNetworkCapabilities(net);
        if (cap == null) {
            return false;
        }
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public void refreshToken() {
        this.refreshAction.invoke();
    }

    @Override
    public Pair getLanguages() {
        // This is an unchecked cast: the supplier must return a kotlin Pair, or a
        // ClassCastException is thrown.
        return (Pair) this.languages.invoke();
    }

    @Override
    public LiveSpeechSession.VadEngine startVad(Function0 onPause, Function0 onAutoStop, Function1 onFinishing) {
        Intrinsics.checkNotNullParameter(onPause, "onPause");
        Intrinsics.checkNotNullParameter(onAutoStop, "onAutoStop");
        Intrinsics.checkNotNullParameter(onFinishing, "onFinishing");
        return new PcmStreamHandle(new SpeechDetector(this.context, onPause, onAutoStop, onFinishing));
    }

    @Override
    public String getSpeedMode() {
        // A missing speedMode preference falls back to "econom" before normalizeSpeed runs, so
        // stored and default values go through the same normalization.
        return LiveSession.Companion.normalizeSpeed(this.prefs.getString("speedMode", "econom"));
    }

    @Override
    public LiveSpeechSession.TranslationStream openSocket(String token, String speed, Lang langA, Lang langB, LiveSession.Listener listener) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(speed, "speed");
        Intrinsics.checkNotNullParameter(langA, "a");
        Intrinsics.checkNotNullParameter(langB, "b");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // 504: Kotlin default-argument bitmask
        LiveSession session = new LiveSession(this.deviceId, token, speed, null, 0L, 0L, null, null, null, 504, null);
        // The session is started with both prompts and the listener before it is wrapped, so the
        // caller receives a stream that is already running.
        session.start(langA.getPrompt(), langB.getPrompt(), listener);
        return new RecorderHandle(session);
    }

    @Override
    public boolean isSignedIn() {
        // Signed in means only that a refresh token is stored; an expired access token still
        // counts.
        return AuthSession.INSTANCE.hasRefreshToken(this.prefs);
    }

    @Override
    public void cancelPost(Runnable r) {
        Intrinsics.checkNotNullParameter(r, "r");
        // Removes by Runnable identity. Work queued through runOnMain(Function0) is wrapped in a new
        // lambda and cannot be removed here.
        this.handler.removeCallbacks(r);
    }

    @Override
    public boolean isAutoStopEnabled() {
        // Auto-stop defaults to on when the preference has never been written.
        return this.prefs.getBoolean("autoStop", true);
    }

    @Override
    public long now() {
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so intervals built
        // from now() are unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void runOnMain(Function0 r) {
        Intrinsics.checkNotNullParameter(r, "r");
        // Returns at once; r runs later on the main thread, even when runOnMain is called from the
        // main thread itself.
        this.handler.post(() -> invokeAction(r));
    }
}
