/*
 * Adapts a sherpa-onnx OfflineTts to SynthesisEngine, passing its generated samples and rate into
 * AudioSamples and forwarding release.
 */
package app.tts;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;

import kotlin.jvm.internal.Intrinsics;

final class SherpaEngine implements OnnxTtsEngine.SynthesisEngine {
    final OfflineTts tts;

    SherpaEngine(OfflineTts tts) {
        this.tts = tts;
    }

    @Override
    public void release() {
        this.tts.release();
    }

    @Override
    public OnnxTtsEngine.AudioSamples generate(String text, int speakerId, float speed) {
        Intrinsics.checkNotNullParameter(text, "text");
        // speed is passed straight through; OnnxTtsEngine derives it as the reciprocal of the
        // voice's length scale.
        GeneratedAudio audio = this.tts.generate(text, speakerId, speed);
        return new OnnxTtsEngine.AudioSamples(audio.getSamples(), audio.getSampleRate());
    }
}
