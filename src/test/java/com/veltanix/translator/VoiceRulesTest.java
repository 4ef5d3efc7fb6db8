/*
 * Plain JUnit checks, without Robolectric, of three rules: when a result is spoken automatically,
 * which action a microphone denial leads to, and how RmsTracker counts speech time from PCM
 * chunks.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import audio.RmsTracker;
import core.AutoSpeakPolicy;

import org.junit.Test;

/** The rules voice translation rests on: when a result is spoken, when a denial offers settings, how much speech was heard. */
public class VoiceRulesTest {
    @Test
    public void autoSpeakNeedsTheSettingOneTranslationAndAStartedScreen() {
        // Only the first call, with the setting on, one translation and a started screen, speaks.
        // Turning off any one of the three conditions stops it.
        assertTrue(AutoSpeakPolicy.INSTANCE.shouldSpeak(true, 1, true));
        assertFalse(AutoSpeakPolicy.INSTANCE.shouldSpeak(false, 1, true));
        assertFalse(AutoSpeakPolicy.INSTANCE.shouldSpeak(true, 0, true));
        assertFalse(AutoSpeakPolicy.INSTANCE.shouldSpeak(true, 1, false));
    }

    @Test
    public void aDenialWithTheSystemRationaleStillExplains() {
        // With both flags true, the policy still picks EXPLAIN.
        assertEquals(MicDenialPolicy.Action.EXPLAIN, MicDenialPolicy.shared.decide(true, true));
    }

    @Test
    public void onlyLoudChunksCountAsSpeechByTheirDuration() {
        RmsTracker tracker = new RmsTracker();
        // Each chunk is 3200 bytes, and the quiet chunk is all zeros.
        byte[] quiet = new byte[3200];
        byte[] loud = new byte[3200];
        // Builds a little-endian PCM16 square wave of +3000 and -3000: 10 samples high, then 10
        // low, a period of 20 samples.
        for (int i = 0; i < loud.length; i += 2) {
            int sample = (i / 2) % 20 < 10 ? 3000 : -3000;
            loud[i] = (byte) sample;
            loud[i + 1] = (byte) (sample >> 8);
        }
        // The quiet chunk adds no speech time. The two loud chunks add 100 ms each, so the total
        // is 200.
        tracker.accumulate(quiet);
        tracker.accumulate(loud);
        tracker.accumulate(loud);
        // 3200 bytes of 16 kHz PCM16 are 100 ms.
        assertEquals(200, tracker.speechMs());
    }
}
