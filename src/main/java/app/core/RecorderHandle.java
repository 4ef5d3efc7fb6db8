/*
 * Adapts a LiveSession to the TranslationStream port. send forwards PCM as audio, commit ends the
 * stream with the reuse flag, and close and flush pass straight through. SpeechSession.openSocket
 * returns it after starting the session.
 */
package app.core;

import app.live.LiveSession;
import app.livespeech.LiveSpeechSession;

import kotlin.jvm.internal.Intrinsics;

public final class RecorderHandle implements LiveSpeechSession.TranslationStream {
    final LiveSession session;

    RecorderHandle(LiveSession liveSession) {
        this.session = liveSession;
    }

    @Override
    public void send(byte[] pcm) {
        Intrinsics.checkNotNullParameter(pcm, "pcm");
        this.session.sendAudio(pcm);
    }

    @Override
    public void commit(boolean reuse) {
        this.session.endStream(reuse);
    }

    @Override
    public void close() {
        this.session.close();
    }

    @Override
    public void flush() {
        this.session.flush();
    }
}
