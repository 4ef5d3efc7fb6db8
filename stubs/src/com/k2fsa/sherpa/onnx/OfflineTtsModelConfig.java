// Stand-in for sherpa-onnx's com.k2fsa.sherpa.onnx.OfflineTtsModelConfig (the native TTS library, which no
// registry here serves): only the members the app calls, with the library's defaults. The other model
// families (matcha, kokoro, kitten, zipvoice) are never set by the app and are kept as plain objects.
package com.k2fsa.sherpa.onnx;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OfflineTtsModelConfig {
    public final OfflineTtsVitsModelConfig vits;
    public final int numThreads;
    public final boolean debug;
    public final String provider;

    public OfflineTtsModelConfig(OfflineTtsVitsModelConfig vits, Object matcha, Object kokoro, Object kitten, Object zipvoice, int numThreads, boolean debug, String provider) {
        this.vits = vits;
        this.numThreads = numThreads;
        this.debug = debug;
        this.provider = provider;
    }

    /** Kotlin's default-argument constructor: each set bit of mask takes that parameter's default. */
    public OfflineTtsModelConfig(OfflineTtsVitsModelConfig vits, Object matcha, Object kokoro, Object kitten, Object zipvoice, int numThreads, boolean debug, String provider, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? new OfflineTtsVitsModelConfig(null, null, null, null, null, 0f, 0f, 0f, 0xff, null) : vits, matcha, kokoro, kitten, zipvoice,
                (mask & 0x20) != 0 ? 1 : numThreads, (mask & 0x40) != 0 ? false : debug, (mask & 0x80) != 0 ? "cpu" : provider);
    }
}
