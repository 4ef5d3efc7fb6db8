/*
 * Speaks text either through an installed neural voice or through the device engine, chosen per
 * language code, and holds audio focus while either one talks. speak() bumps the generation and
 * asks the voice lookup for a voice id. With an id, it stops the device engine and hands the text
 * to the neural backend; without one, it calls speakText(), which queues the request until the
 * device engine reports its init result. Completion callbacks from both engines are posted through
 * mainPost and release focus only if their generation is still current. A neural failure falls
 * back to the device engine, and after shutdown() sets released, speak() and queued replays do
 * nothing.
 */
package app.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.core.LanguageCatalog;
import app.core.Lang;
import app.core.StringRes;

import com.veltanix.translator.VoiceCatalog;

import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * The device-TTS facade - spoken output. Holds the Android TTS engine, a neural voice engine and a
 * shared audio-focus holder.
 *
 * Each speak() requests the audio focus and releases it once the engine finishes or errors. A generation
 * counter, bumped on every speak and stop, makes the callbacks of an earlier speak stale so they do nothing.
 */
public final class TtsController {

    /** The Android TTS engine this controller drives. */
    public interface TtsEngine {
        int setLanguage(Locale loc);
        boolean isSpeaking();
        /** QUEUE_FLUSH speak with a unique utterance id. */
        int speak(String text);
        void stop();
        void shutdown();
        /** cb fires when the last started utterance ends (done, error or stop). */
        void setDoneCallback(Function0<Unit> cb);
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Function1<? super String, Unit> toast;
    private final Function1<? super String, String> neuralVoiceLookup;
    private final Function0<Unit> onUnavailable;
    private final TtsBackend audioFocus;
    private final Function0<Unit> onMuted;
    /** Posts a callback to the main thread. */
    private final Function1<? super Function0<Unit>, Unit> mainPost;
    /** Bumped on every speak and stop; callbacks of an older generation are ignored. */
    private int generation = 0;
    /**
     * Set by shutdown(); speak(), onInit() and the neural fallback check it before speaking.
     */
    private boolean released = false;
    /** SYSTEM-engine generation (neural speaks bump [generation], not this). */
    private int systemGeneration;
    /**
     * Limits the muted notice to one per controller for speaks that report no errors; nothing
     * resets it.
     */
    private boolean mutedSent = false;
    /** The device TTS engine. Null = it could not be created. */
    private final TtsEngine systemEngine;
    /**
     * Null until the engine's init callback arrives, then TRUE or FALSE; the constructor sets
     * FALSE at once when no engine could be created. It is volatile so the value written by the
     * init callback is visible to speakText().
     */
    private volatile Boolean systemReady = null;
    /** Set once the unavailable notice was given for a speak that reports no errors. */
    private boolean unavailableSent = false;

    /** Retained while the engine is still initialising so the very first utterance isn't dropped. */
    private Triple<String, String, Boolean> pendingSpeech;

    public interface SpeechBackend {
        default void speak(String voiceId, String text, Function0<Unit> onUnavailable) {
            speak(voiceId, text, onUnavailable, () -> Unit.INSTANCE);
        }
        void speak(String voiceId, String text, Function0<Unit> onUnavailable, Function0<Unit> onDone);
        boolean isBusy();
        void shutdown();
        void stop();
    }
    /** The neural voice engine, created on first use. */
    private final Lazy<SpeechBackend> neuralEngine;

    /**
     * Engine creation and callback registration are each guarded, so a throwing factory leaves
     * systemEngine null and systemReady FALSE, and later speaks become the unavailable notice.
     * systemGeneration starts at -1 so it differs from generation 0 until the first device speak,
     * which keeps an early done callback from releasing focus. The neural factory runs only on the
     * first getNeuralEngine() call, which stop() and shutdown() also trigger.
     */
    public TtsController(Context context, SharedPreferences prefs, Function1<? super String, Unit> toast, Function1<? super Function1<? super Boolean, Unit>, ? extends TtsEngine> systemTts, Function1<? super String, String> neuralVoice, Function0<Unit> unavailable, Function0<? extends SpeechBackend> neural, Function1<? super Function0<Unit>, Unit> post, TtsBackend focus, Function0<Unit> muted) {
        super();
        this.context = context;
        this.prefs = prefs;
        this.toast = toast;
        this.neuralVoiceLookup = neuralVoice;
        this.onUnavailable = unavailable;
        this.mainPost = post;
        this.audioFocus = focus;
        this.onMuted = muted;
        systemGeneration = -1;
        TtsEngine engine = null;
        try {
            engine = systemTts.invoke((Function1<? super Boolean, Unit>) new OnInitReference(this));
        } catch (Throwable ignored_engine) {
        }
        if (engine == null) systemReady = Boolean.FALSE;
        if (engine != null) {
            try {
                engine.setDoneCallback(() -> postRelease(this));
            } catch (Throwable ignored_cb) {
            }
        }
        systemEngine = engine;
        neuralEngine = LazyKt.lazy(neural);
    }

    public TtsController(Context context, SharedPreferences prefs, Function1<? super String, Unit> toast) {
        // Mask 0x3f8 sets every bit from 8 to 0x200, so each optional collaborator takes its
        // default.
        this(context, prefs, toast, null, null, null, null, null, null, null, 0x3f8, null);
    }

    /**
     * The focus default is built at once, while the other defaults are lambdas that create their
     * objects only when invoked.
     */
    public TtsController(Context context, SharedPreferences prefs, Function1<? super String, Unit> toast, Function1<? super Function1<? super Boolean, Unit>, ? extends TtsEngine> systemTts, Function1<? super String, String> neuralVoiceLookup, Function0<Unit> unavailable, Function0<? extends SpeechBackend> neural, Function1<? super Function0<Unit>, Unit> post, TtsBackend focus, Function0<Unit> muted, int mask, DefaultConstructorMarker marker) {
        // Each set bit in mask, from 8 to 0x200, replaces the matching missing argument with its
        // default.
        this(context, prefs, toast,
                (mask & 8) != 0 ? onInit -> createSystemEngine(context, onInit) : systemTts,
                (mask & 0x10) != 0 ? code -> resolveVoice(prefs, context, code) : neuralVoiceLookup,
                (mask & 0x20) != 0 ? () -> reportSystemMissing(toast, context) : unavailable,
                (mask & 0x40) != 0 ? () -> createNeuralVoiceEngine(context) : neural,
                (mask & 0x80) != 0 ? action -> postOnMain(action) : post,
                (mask & 0x100) != 0 ? new AudioFocusController(context) : focus,
                (mask & 0x200) != 0 ? () -> reportMediaMuted(toast, context) : muted);
    }

    /**
     * Any exception from the focus holder is swallowed, so callers' cleanup and failure paths
     * carry on past a failing release.
     */
    private void releaseFocus() {
        try {
            audioFocus.release();
        } catch (Throwable t) { }
    }

    private final SpeechBackend getNeuralEngine() {
        return neuralEngine.getValue();
    }

    /**
     * Records the init result, then replays the queued request through speakText(), which now
     * takes the ready or unavailable branch instead of queuing again. Clearing pendingSpeech
     * before the replay keeps a repeated init call from speaking the same text twice.
     */
    private void onInit(boolean ready) {
        systemReady = Boolean.valueOf(ready);
        if (!released) {
            Triple<String, String, Boolean> pending = pendingSpeech;
            if (pending != null) {
                pendingSpeech = null;
                speakText(pending.getFirst(), pending.getSecond(), pending.getThird());
            }
        }
    }

    /**
     * With reportErrors true every call notifies; with false only the first such call ever does,
     * because unavailableSent is never cleared.
     */
    private void notifyUnavailable(boolean reportErrors) {
        if (!reportErrors) {
            if (unavailableSent) return;
            unavailableSent = true;
        }
        onUnavailable.invoke();
    }

    /**
     * The generation bump turns any callback still posted from earlier speaks into a no-op.
     */
    public final void shutdown() {
        released = true;
        generation++;
        pendingSpeech = null;
        getNeuralEngine().shutdown();
        TtsEngine engine = this.systemEngine;
        if (engine != null) engine.shutdown();
        releaseFocus();
    }

    /**
     * The generation is bumped before the language check, so even a rejected request makes earlier
     * callbacks stale. For example, with generation 3, speak("hi", "", true) raises it to 4, shows
     * the toast and returns, so a neural done callback carrying 3 no longer releases focus.
     */
    public final void speak(String text, String langCode, boolean reportErrors) {
        if (released) return;
        if (StringsKt.isBlank(text)) return;
        int gen = generation + 1;
        generation = gen;
        if (langCode.length() == 0) {
            if (reportErrors) {
                toast.invoke(context.getString(StringRes.emptyText));
            }
            return;
        }
        // A null voice id means the device engine speaks; the neural engine is stopped first so an
        // earlier neural utterance does not overlap it.
        String voice = neuralVoiceLookup.invoke(langCode);
        if (voice == null) {
            getNeuralEngine().stop();
            speakText(text, langCode, reportErrors);
            return;
        }
        TtsEngine engine = this.systemEngine;
        boolean isSpeaking = engine != null ? engine.isSpeaking() : false;
        if (isSpeaking) {
            this.systemEngine.stop();
        }
        requestFocus(reportErrors);
        // Both callbacks capture gen, so a later speak or stop makes them no-ops. The fallback
        // re-enters speakText() with reportErrors false, which means its notices obey the
        // once-only flags.
        getNeuralEngine().speak(voice, text, () -> onNeuralUnavailable(this, gen, text, langCode), () -> onNeuralDone(this, gen));
    }

    /**
     * Drops focus immediately instead of waiting for done callbacks, and the generation bump makes
     * those callbacks no-ops. The focus callbacks in requestFocus() also land here.
     */
    public final void stop() {
        generation++;
        pendingSpeech = null;
        getNeuralEngine().stop();
        TtsEngine engine = this.systemEngine;
        if (engine != null) engine.stop();
        releaseFocus();
    }

    public final void silence() {
        stop();
    }

    /**
     * Acts as a play/stop button: if either engine is busy it stops, otherwise it speaks with mask
     * 4. That mask sets reportErrors to true, so the false literal has no effect.
     */
    public final void toggleSpeak(String text, String langCode) {
        boolean isSpeaking = false;
        if (systemEngine != null) {
            isSpeaking = systemEngine.isSpeaking();
        }
        if (isSpeaking || getNeuralEngine().isBusy()) { stop(); } else { speakWithDefaults(this, text, langCode, false, 4, null); }
    }

    /**
     * The posted block checks generation and released on the main thread, so a stop, shutdown or
     * newer speak in between cancels the fallback to the device engine.
     */
    private static Unit onNeuralUnavailable(TtsController controller, int gen, String text, String langCode) {
        controller.mainPost.invoke((Function0<Unit>) () -> {
            if (gen == controller.generation && !controller.released) {
                controller.speakText(text, langCode, false);
            }
            return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
    }

    /**
     * Releases focus only if no speak or stop has happened since this neural utterance began.
     */
    private static Unit onNeuralDone(TtsController controller, int gen) {
        controller.mainPost.invoke((Function0<Unit>) () -> releaseIfCurrent(gen, controller));
        return Unit.INSTANCE;
    }

    /**
     * Branches three ways on systemReady: null queues the request for onInit(), FALSE reports
     * unavailability, and TRUE goes on to set the language and speak.
     */
    private final void speakText(String text, String langCode, boolean reportErrors) {
        Boolean ready = systemReady;
        if (ready == null) {
            pendingSpeech = new Triple<>(text, langCode, reportErrors);
            return;
        }
        if (Intrinsics.areEqual(ready, Boolean.FALSE)) {
            notifyUnavailable(reportErrors);
            return;
        }
        if (!Intrinsics.areEqual(ready, Boolean.TRUE)) throw new NoWhenBranchMatchedException();
        Lang lang = LanguageCatalog.instance.findByCode(langCode);
        Integer langResult;
        try {
            TtsEngine engine = this.systemEngine;
            // A throwing setLanguage is mapped to -2, so it is handled like an unsupported
            // language.
            langResult = engine != null ? Integer.valueOf(engine.setLanguage(lang.getTtsLocale())) : null;
        } catch (Throwable t) {
            langResult = -2;
        }
        // -1 and -2 are TextToSpeech's LANG_MISSING_DATA and LANG_NOT_SUPPORTED. A null result (no
        // engine) falls through to the speak check below.
        if ((langResult != null && langResult.intValue() == -1) || (langResult != null && langResult.intValue() == -2)) {
            if (reportErrors) {
                toast.invoke(context.getString(StringRes.languageUnsupported, context.getString(LanguageCatalog.instance.getNameResId(lang.getCode()))));
            }
            return;
        }
        requestFocus(reportErrors);
        // Records which generation owns the device utterance, so postRelease() can tell whether
        // that utterance's end is still current.
        systemGeneration = generation;
        TtsEngine engine = this.systemEngine;
        // TextToSpeech.speak returns 0 for SUCCESS, so any other result is a failure, and the
        // focus taken just above is released straight away.
        if (engine == null || engine.speak(text) != 0) {
            releaseFocus();
            notifyUnavailable(reportErrors);
        }
    }

    /**
     * Runs when the device engine's last utterance ends and releases focus only if that utterance
     * belongs to the current generation. For example, a device speak at generation 5 sets
     * systemGeneration to 5; a neural speak then raises generation to 6, so the device utterance's
     * end leaves the neural voice's focus in place.
     */
    private static Unit postRelease(TtsController controller) {
        controller.mainPost.invoke((Function0<Unit>) () -> {
            if (controller.systemGeneration == controller.generation) {
                controller.releaseFocus();
            }
            return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
    }

    private static Unit releaseIfCurrent(int gen, TtsController controller) {
        if (gen == controller.generation) {
            controller.releaseFocus();
        }
        return Unit.INSTANCE;
    }

    private static AndroidTtsEngine createSystemEngine(Context context, Function1<? super Boolean, Unit> onInit) {
        return new TtsController.AndroidTtsEngine(context, onInit);
    }

    /**
     * Returns null, meaning the device engine, when the saved choice is "system" or the chosen
     * voice model is not installed.
     */
    private static String resolveVoice(SharedPreferences prefs, Context context, String code) {
        String voiceId = VoiceCatalog.INSTANCE.selectedVoiceId(prefs, code);
        if (Intrinsics.areEqual(voiceId, "system")) return null;
        if (!VoiceModelManager.INSTANCE.isInstalled(context, voiceId)) return null;
        return voiceId;
    }

    private static Unit reportSystemMissing(Function1<? super String, Unit> toast, Context context) {
        toast.invoke(context.getString(StringRes.systemTtsMissing));
        return Unit.INSTANCE;
    }

    private static OnnxTtsEngine createNeuralVoiceEngine(Context context) {
        return new OnnxTtsEngine(context);
    }

    private static Unit postOnMain(Function0<Unit> action) {
        MainHandler.getHandler().post(() -> action.invoke());
        return Unit.INSTANCE;
    }

    /**
     * The first callback stops speech when it is passed false, and the second stops it
     * unconditionally. The mute check comes after the request; with reportErrors false its notice
     * fires only once per controller.
     */
    private void requestFocus(boolean reportErrors) {
        boolean muted = false;
        audioFocus.request((Function1<Boolean, Unit>) canDuck -> {
            if (!canDuck) stop();
            return Unit.INSTANCE;
        }, (Function0<Unit>) () -> {
            stop();
            return Unit.INSTANCE;
        });
        try {
            // A throwing mute query counts as not muted.
            muted = audioFocus.isMediaMuted();
        } catch (Throwable ignored) {}
        if (muted) {
            if (!reportErrors) {
                if (mutedSent) return;
                mutedSent = true;
            }
            onMuted.invoke();
        }
    }

    private static Unit reportMediaMuted(Function1<? super String, Unit> toast, Context context) {
        toast.invoke(context.getString(StringRes.mediaVolumeOff));
        return Unit.INSTANCE;
    }

    /**
     * Only bit 4 is read: when it is set, reportErrors becomes true whatever was passed.
     */
    public static void speakWithDefaults(TtsController controller, String text, String langCode, boolean reportErrors, int mask, Object marker) {
        if ((mask & 4) != 0) {
            reportErrors = true;
        }
        controller.speak(text, langCode, reportErrors);
    }

    /**
     * Entry point for OnInitReference, a separate class that cannot reach the private onInit().
     */
    public static final void dispatchSystemInit(TtsController controller, boolean success) {
        controller.onInit(success);
    }

    /** The device engine behind the [TtsEngine] interface. */
    private static final class AndroidTtsEngine implements TtsEngine {
        private final TextToSpeech tts;
        /**
         * Id of the most recent utterance. The progress listener fires the done callback only for
         * this id, so the stop or error of an earlier utterance flushed by a newer one is ignored.
         */
        private volatile String lastUtteranceId = "";
        private int nextId;

        public AndroidTtsEngine(Context ctx, final Function1<? super Boolean, Unit> onInit) {
            super();
            this.tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Status 0 is TextToSpeech.SUCCESS, so the controller receives true only on a
                    // successful init.
                    onInit.invoke(status == 0);
                }
            });
        }

        @Override
        public void setDoneCallback(Function0<Unit> cb) {
            // onDone, onError and onStop each end an utterance, so all three forward to cb;
            // onStart does nothing.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if (Intrinsics.areEqual(utteranceId, lastUtteranceId)) {
                        cb.invoke();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if (Intrinsics.areEqual(utteranceId, lastUtteranceId)) cb.invoke();
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    if (Intrinsics.areEqual(utteranceId, lastUtteranceId)) {
                        cb.invoke();
                    }
                }
            });
        }

        @Override
        public int setLanguage(Locale loc) {
            return tts.setLanguage(loc);
        }

        @Override
        public boolean isSpeaking() {
            return tts.isSpeaking();
        }

        @Override
        public int speak(String text) {
            // The id is assigned before speaking so this utterance's callbacks match
            // lastUtteranceId. Queue mode 0 is QUEUE_FLUSH, which drops anything still queued.
            String id = lastUtteranceId = "voxly" + ++nextId;
            return tts.speak(text, 0, null, id);
        }

        @Override
        public void stop() {
            tts.stop();
        }

        @Override
        public void shutdown() {
            tts.shutdown();
        }
    }
}
