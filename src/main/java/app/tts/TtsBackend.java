package app.tts;

import kotlin.jvm.functions.Function1;

import r2.Function0;

public interface TtsBackend {
    void speak(Function1 loadVector, Function0 onUnavailable);

    void release();

    boolean isSpeaking();
}
