package app.tts;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface TtsBackend {
    void speak(Function1 loadVector, Function0 onUnavailable);

    void release();

    boolean isSpeaking();
}
