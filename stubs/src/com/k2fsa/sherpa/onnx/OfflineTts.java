// Stand-in for sherpa-onnx's com.k2fsa.sherpa.onnx.OfflineTts (the native neural TTS engine, which no registry
// here serves): only the members the app calls. It checks the model files the config names, as the native
// loader does, and synthesizes from the text given: each character becomes a short tone whose pitch follows
// the character and the speaker id (spaces are silence), its length scaled by 1/speed and the model's length scale.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public final class OfflineTts {
    private static final int SAMPLE_RATE = 22050;
    private final OfflineTtsConfig config;
    private boolean released;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        if (!new File(vits.model).isFile() || !new File(vits.tokens).isFile()) {
            throw new IllegalArgumentException("cannot load model " + vits.model);
        }
        this.config = config;
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        if (released) throw new IllegalStateException("released");
        int perChar = (int) (SAMPLE_RATE * 0.06f * config.model.vits.lengthScale / speed);
        float[] samples = new float[perChar * text.length()];
        for (int c = 0; c < text.length(); c++) {
            char ch = text.charAt(c);
            if (Character.isWhitespace(ch)) continue;
            double hz = 120 + (ch + 7 * sid) % 48 * 8;
            for (int i = 0; i < perChar; i++) {
                samples[c * perChar + i] = (float) (0.3 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
            }
        }
        return new GeneratedAudio(samples, SAMPLE_RATE);
    }

    public void release() {
        released = true;
    }
}
