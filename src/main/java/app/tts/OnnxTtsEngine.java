/*
 * Speaks text by synthesizing it on a background daemon thread with a per-voice engine produced by
 * an injected loader, then handing the float samples to an audio sink. Each speak first calls
 * stop, which bumps the generation counter, interrupts the worker and stops the sink. A worker
 * that finishes after being superseded therefore reports done without playing. One loaded engine
 * is cached for the current voice inside a reference-counted handle, so switching voices or
 * shutting down closes it while an in-flight synthesis still finishes and releases it afterwards.
 * The context constructor loads VITS models from installed model folders through sherpa-onnx and
 * plays through AudioTrack.
 */
package app.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.veltanix.translator.VoiceCatalog;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class OnnxTtsEngine implements TtsController.SpeechBackend {
    /**
     * release is reached through EngineHandle at most once, after the handle is closed and no
     * synthesis holds the engine.
     */
    public interface SynthesisEngine {
        AudioSamples generate(String text, int speakerId, float speed);
        void release();
    }

    /**
     * Holds the given array reference as is, together with the rate it was produced at.
     */
    public static final class AudioSamples {
        private final float[] samples;
        private final int sampleRate;

        public AudioSamples(float[] samples, int sampleRate) {
            Intrinsics.checkNotNullParameter(samples, "samples");
            this.samples = samples;
            this.sampleRate = sampleRate;
        }

        public final int getSampleRate() {
            return this.sampleRate;
        }

        public final float[] getSamples() {
            return this.samples;
        }
    }

    /**
     * write runs on the worker thread, while stop may be called from another thread during a write
     * to cut playback short.
     */
    public interface AudioSink {
        void write(float[] samples, int sampleRate);
        void stop();
    }

    /**
     * Maps a voice id to a SynthesisEngine; both a null result and a thrown error count as the
     * voice being unavailable.
     */
    private final Function1 loader;
    private final AudioSink player;
    /**
     * Once set it is never cleared, so later speak calls return silently and no engine is loaded
     * again.
     */
    private volatile boolean shutdown;
    private volatile Thread worker;
    // Bumped on every stop so a running worker can tell that it has been superseded.
    private volatile int generation;
    /**
     * engine and loadedVoice are read and written only inside the synchronized ensureEngine and
     * unloadEngine.
     */
    private OnnxTtsEngine.EngineHandle engine;
    private String loadedVoice;
    public static final OnnxTtsEngine.EngineFactory Companion = new OnnxTtsEngine.EngineFactory((DefaultConstructorMarker) null);

    @Override
    public boolean isBusy() {
        // The volatile field is read once so that the null check and isAlive refer to the same
        // thread.
        Thread current = this.worker;
        return current != null && current.isAlive();
    }

    @Override
    public void speak(String voiceId, String text, Function0 onUnavailable, Function0 onDone) {
        Intrinsics.checkNotNullParameter(voiceId, "voiceId");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(onUnavailable, "onUnavailable");
        Intrinsics.checkNotNullParameter(onDone, "onDone");
        // Cancels any previous utterance before anything else, so at most one request is active.
        this.stop();
        if (this.shutdown) {
            return;
        }

        if (StringsKt.isBlank(text)) {
            onDone.invoke();
            return;
        }

        // Captured after this request's own stop, so only a later stop, speak or shutdown makes it
        // stale.
        final int gen = this.generation;
        final VoiceCatalog.Voice voice = VoiceCatalog.INSTANCE.findById(voiceId);
        // A non-null handle carries one acquired reference, which the worker must give back
        // through release.
        final EngineHandle handle = voice != null ? this.ensureEngine(voiceId) : null;
        if (voice == null || handle == null) {
            onUnavailable.invoke();
            return;
        }

        Thread thread = new Thread(() -> {
            AudioSamples audio = null;

            try {
                // Speed is the reciprocal of the voice's length scale, for example 1.25 gives 0.8.
                // A thrown error leaves audio null, which reports unavailable unless the request
                // was cancelled.
                audio = handle.getEngine().generate(text, voice.getSid(), 1.0F / voice.getLengthScale());
            } catch (Throwable ignored) {
            } finally {
                // Released in finally so a handle closed meanwhile can free the model even when
                // generation threw.
                handle.release();
            }

            // Checked after synthesis so a stop during a long generate suppresses playback but
            // still reports done.
            boolean stopped = isCancelled(gen);
            if (stopped) {
                onDone.invoke();
            } else if (audio != null && audio.getSamples().length != 0) {
                try {
                    player.write(audio.getSamples(), audio.getSampleRate());
                } catch (Throwable playbackError) {
                    // A write failure caused by a concurrent stop tearing down the track is
                    // reported as done, not unavailable.
                    stopped = isCancelled(gen);
                    if (stopped) {
                        onDone.invoke();
                    } else {
                        onUnavailable.invoke();
                    }
                    return;
                }

                onDone.invoke();
            } else {
                onUnavailable.invoke();
            }
        });
        // Daemon so a pending synthesis does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        this.worker = thread;
    }

    @Override
    public void shutdown() {
        // Set before stop so the worker's cancellation check sees it; unloadEngine then closes the
        // handle, and the actual release waits for any synthesis still holding it.
        this.shutdown = true;
        this.stop();
        this.unloadEngine();
    }

    @Override
    public void stop() {
        this.generation++;
        Thread current = this.worker;
        if (current != null) {
            current.interrupt();
        }

        this.worker = null;
        // Stops playback from the caller's thread, since the worker may be blocked inside write.
        this.player.stop();
    }

    private final boolean isCancelled(int gen) {
        // A request counts as cancelled when its thread was interrupted, a newer generation
        // exists, or the engine was shut down.
        return Thread.currentThread().isInterrupted() || this.generation != gen || this.shutdown;
    }

    private final synchronized EngineHandle ensureEngine(String voiceId) {
        if (this.shutdown) {
            return null;
        } else {
            // Reloads when the requested voice differs or nothing is loaded; unloading first
            // closes the previous handle.
            if (!Intrinsics.areEqual(this.loadedVoice, voiceId) || this.engine == null) {
                this.unloadEngine();
                SynthesisEngine loaded = null;

                try {
                    loaded = (SynthesisEngine) this.loader.invoke(voiceId);
                } catch (Throwable error) {
                    loaded = null;
                }

                // Leaves engine and loadedVoice cleared, so the next request tries to load again.
                if (loaded == null) {
                    return null;
                }

                this.engine = new EngineHandle(loaded);
                this.loadedVoice = voiceId;
            }

            EngineHandle current = this.engine;
            // acquire fails only on a closed handle, in which case the request is treated as
            // unavailable.
            return current != null && current.acquire() ? current : null;
        }
    }

    private final synchronized void unloadEngine() {
        EngineHandle current = this.engine;
        if (current != null) {
            current.close();
        }

        this.engine = null;
        this.loadedVoice = null;
    }

    /**
     * Uses EngineFactory with this context as the loader and an AudioTrackSink as the player.
     */
    public OnnxTtsEngine(final Context context) {
        this((Function1) (new Function1() {
            public final Object invoke(Object id) {
                Intrinsics.checkNotNullParameter(id, "id");
                return EngineFactory.Companion$create(OnnxTtsEngine.Companion, context, (String) id);
            }
        }), new AudioTrackSink());
    }

    public OnnxTtsEngine(Function1 load, AudioSink player) {
        Intrinsics.checkNotNullParameter(load, "load");
        Intrinsics.checkNotNullParameter(player, "player");
        this.loader = load;
        this.player = player;
    }

    // Reference-counted wrapper: the engine is released once it is closed and no synthesis still holds it.
    private static final class EngineHandle {
        private final SynthesisEngine engine;
        /**
         * Counts synthesis calls currently using the engine. Example: close while one runs gives
         * closed true and count 1, so nothing is freed until that worker's release brings the
         * count to 0.
         */
        private int refCount;
        private boolean closed;
        /**
         * Guards against releasing the engine twice once both conditions hold.
         */
        private boolean closing;

        public EngineHandle(SynthesisEngine engine) {
            Intrinsics.checkNotNullParameter(engine, "engine");
            this.engine = engine;
        }

        public final SynthesisEngine getEngine() {
            return this.engine;
        }

        public final synchronized boolean acquire() {
            if (this.closed) {
                return false;
            } else {
                ++this.refCount;
                return true;
            }
        }

        public final synchronized void release() {
            --this.refCount;
            this.tryRelease();
        }

        public final synchronized void close() {
            this.closed = true;
            this.tryRelease();
        }

        private final void tryRelease() {
            if (this.closed && this.refCount == 0 && !this.closing) {
                this.closing = true;

                try {
                    this.engine.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Builds a fresh track for each write; currentTrack lets stop, on another thread, tear down
     * the track being played.
     */
    private static final class AudioTrackSink implements OnnxTtsEngine.AudioSink {
        private volatile AudioTrack currentTrack;

        @Override
        public void write(float[] samples, int sampleRate) {
            Intrinsics.checkNotNullParameter(samples, "samples");

            // Never smaller than 4096 bytes, whatever minimum the platform reports.
            int bufferSize = RangesKt.coerceAtLeast(AudioTrack.getMinBufferSize(sampleRate, 4, 4), 4096);
            AudioTrack track = (new AudioTrack.Builder()).setAudioAttributes((new AudioAttributes.Builder()).setUsage(1).setContentType(1).build()).setAudioFormat((new AudioFormat.Builder()).setEncoding(4).setSampleRate(sampleRate).setChannelMask(4).build()).setBufferSizeInBytes(bufferSize).setTransferMode(1).build();
            Intrinsics.checkNotNullExpressionValue(track, "build(...)");
            // Published before play so a concurrent stop can reach it.
            this.currentTrack = track;
            track.play();

            int written;
            // Writes in chunks of at most 4096 samples, checking for interruption between chunks;
            // for example 10000 samples go as 4096, 4096 and 1808. A non-positive count from a
            // failed or stopped track ends the loop.
            for (int offset = 0; offset < samples.length && !Thread.currentThread().isInterrupted(); offset += written) {
                written = track.write(samples, offset, Math.min(4096, samples.length - offset), AudioTrack.WRITE_BLOCKING);
                if (written <= 0) {
                    break;
                }
            }

            // Wait until the queued samples have been played out.
            while (!Thread.currentThread().isInterrupted() && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && track.getPlaybackHeadPosition() < samples.length) {
                try {
                    // Polls every 20 ms; an interruption during the sleep ends the wait.
                    Thread.sleep(20L);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }

            try {
                track.stop();
            } catch (Throwable ignored) {
            }

            try {
                track.release();
            } catch (Throwable ignored) {
            }

            // Clears only its own track, so a track set by a newer write stays reachable by stop.
            if (this.currentTrack == track) {
                this.currentTrack = null;
            }
        }

        @Override
        public void stop() {
            // Each step is guarded on its own, since write may already have stopped or released
            // this track.
            AudioTrack track = this.currentTrack;
            if (track != null) {
                try {
                    // Pausing and then flushing drops queued audio instead of letting it play out.
                    if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                        track.pause();
                    }

                } catch (Throwable ignored) {
                }

                try {
                    track.flush();
                } catch (Throwable ignored) {
                }

                try {
                    track.stop();
                } catch (Throwable ignored) {
                }

                try {
                    track.release();
                } catch (Throwable ignored) {
                }

            }

            this.currentTrack = null;
        }
    }

    public static final class EngineFactory {
        public EngineFactory(DefaultConstructorMarker marker) {
            this();
        }

        public static final SynthesisEngine Companion$create(OnnxTtsEngine.EngineFactory factory, Context context, String id) {
            return factory.buildEngine(context, id);
        }

        private final SynthesisEngine buildEngine(Context context, String id) {
            VoiceModelManager models = VoiceModelManager.INSTANCE;
            // A voice that is not installed yields null, which speak reports as unavailable.
            if (!models.isInstalled(context, id)) {
                return null;
            } else {
                // The model folder must hold model.onnx, tokens.txt and the espeak-ng-data
                // directory.
                File dir = models.modelDir(context, id);
                String modelPath = (new File(dir, "model.onnx")).getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(modelPath, "getAbsolutePath(...)");
                String tokensPath = (new File(dir, "tokens.txt")).getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(tokensPath, "getAbsolutePath(...)");
                String dataDir = (new File(dir, "espeak-ng-data")).getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(dataDir, "getAbsolutePath(...)");
                OfflineTtsVitsModelConfig vitsConfig = new OfflineTtsVitsModelConfig(modelPath, null, tokensPath, dataDir, null, 0.0F, 0.0F, 0.0F, 242, null);
                // Inference is set to run on the cpu provider.
                OfflineTtsModelConfig modelConfig = new OfflineTtsModelConfig(vitsConfig, null, null, null, null, 2, false, "cpu", 30, null);
                OfflineTtsConfig ttsConfig = new OfflineTtsConfig(modelConfig, null, null, 0, 0.0F, 30, null);
                // Wraps the native OfflineTts so the rest of the engine sees only SynthesisEngine.
                return new SherpaEngine(new OfflineTts(null, ttsConfig));
            }
        }

        private EngineFactory() {
        }
    }
}
