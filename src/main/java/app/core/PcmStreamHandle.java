/*
 * Adapts a SpeechDetector to the VadEngine port that LiveSpeechSession uses, forwarding each call
 * directly; SpeechSession.startVad creates it.
 */
package app.core;

import app.livespeech.LiveSpeechSession;

import audio.SpeechDetector;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PcmStreamHandle implements LiveSpeechSession.VadEngine {
    final SpeechDetector detector;

    PcmStreamHandle(SpeechDetector detector) {
        this.detector = detector;
    }

    @Override
    public void stop() {
        this.detector.release();
    }

    @Override
    public int getPhaseLevel() {
        // Returns the enum ordinal, so the reported level depends on the declaration order of the
        // phase enum, and reordering its constants changes these numbers.
        return this.detector.getPhase().ordinal();
    }

    @Override
    public boolean canReuse() {
        return this.detector.canReuse();
    }

    @Override
    public Map getStats() {
        return this.detector.statsLine();
    }

    @Override
    public String getEngine() {
        return this.detector.getEngine();
    }

    @Override
    public void feed(byte[] pcm) {
        Intrinsics.checkNotNullParameter(pcm, "pcm");
        this.detector.feed(pcm);
    }
}
