// Stand-in for sherpa-onnx's com.k2fsa.sherpa.onnx.OfflineTtsConfig (the native TTS library, which no registry
// here serves): only the members the app calls, with the library's defaults.
package com.k2fsa.sherpa.onnx;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OfflineTtsConfig {
    public final OfflineTtsModelConfig model;
    public final String ruleFsts;
    public final String ruleFars;
    public final int maxNumSentences;
    public final float silenceScale;

    public OfflineTtsConfig(OfflineTtsModelConfig model, String ruleFsts, String ruleFars, int maxNumSentences, float silenceScale) {
        this.model = model;
        this.ruleFsts = ruleFsts;
        this.ruleFars = ruleFars;
        this.maxNumSentences = maxNumSentences;
        this.silenceScale = silenceScale;
    }

    /** Kotlin's default-argument constructor: each set bit of mask takes that parameter's default. */
    public OfflineTtsConfig(OfflineTtsModelConfig model, String ruleFsts, String ruleFars, int maxNumSentences, float silenceScale, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? new OfflineTtsModelConfig(null, null, null, null, null, 0, false, null, 0xff, null) : model, (mask & 2) != 0 ? "" : ruleFsts,
                (mask & 4) != 0 ? "" : ruleFars, (mask & 8) != 0 ? 1 : maxNumSentences, (mask & 0x10) != 0 ? 0.2f : silenceScale);
    }
}
