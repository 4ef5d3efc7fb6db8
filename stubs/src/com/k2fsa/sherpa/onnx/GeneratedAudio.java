// Stand-in for sherpa-onnx's com.k2fsa.sherpa.onnx.GeneratedAudio (the native TTS library, which no registry
// here serves): only the members the app calls.
package com.k2fsa.sherpa.onnx;

public final class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public final float[] getSamples() {
        return samples;
    }

    public final int getSampleRate() {
        return sampleRate;
    }
}
