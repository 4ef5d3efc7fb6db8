package com.veltanix.translator;

import android.media.MediaCodec;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The host's part: this JVM has no Opus encoder, so creating one fails as on a device without one
 * (Robolectric's MediaCodec shadow otherwise hands out a pass-through codec for any type), and the
 * app takes its own PCM path.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodecWithoutOpus extends ShadowMediaCodec {
    @Implementation
    protected static MediaCodec createEncoderByType(String type) throws IOException {
        throw new IOException("No encoder for " + type + " on this host");
    }
}
