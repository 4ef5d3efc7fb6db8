/*
 * Declares requesting with loss and noisy callbacks, releasing, and checking muted media.
 */
package app.tts;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface TtsBackend {
    void request(Function1 onLost, Function0 onNoisy);

    void release();

    boolean isMediaMuted();
}
