// Stand-in for sherpa-onnx's com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig (the native TTS library, which no
// registry here serves): only the members the app calls, with the library's defaults.
package com.k2fsa.sherpa.onnx;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OfflineTtsVitsModelConfig {
    public final String model;
    public final String lexicon;
    public final String tokens;
    public final String dataDir;
    public final String dictDir;
    public final float noiseScale;
    public final float noiseScaleW;
    public final float lengthScale;

    public OfflineTtsVitsModelConfig(String model, String lexicon, String tokens, String dataDir, String dictDir, float noiseScale, float noiseScaleW, float lengthScale) {
        this.model = model;
        this.lexicon = lexicon;
        this.tokens = tokens;
        this.dataDir = dataDir;
        this.dictDir = dictDir;
        this.noiseScale = noiseScale;
        this.noiseScaleW = noiseScaleW;
        this.lengthScale = lengthScale;
    }

    /** Kotlin's default-argument constructor: each set bit of mask takes that parameter's default. */
    public OfflineTtsVitsModelConfig(String model, String lexicon, String tokens, String dataDir, String dictDir, float noiseScale, float noiseScaleW, float lengthScale, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : model, (mask & 2) != 0 ? "" : lexicon, (mask & 4) != 0 ? "" : tokens, (mask & 8) != 0 ? "" : dataDir,
                (mask & 0x10) != 0 ? "" : dictDir, (mask & 0x20) != 0 ? 0.667f : noiseScale, (mask & 0x40) != 0 ? 0.8f : noiseScaleW, (mask & 0x80) != 0 ? 1.0f : lengthScale);
    }
}
