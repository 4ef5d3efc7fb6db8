/*
 * Tests voice translation from the mic tap with a synthetic microphone and the replacement server;
 * Opus encoding is made to fail so the app takes its PCM path. Setup marks the device online and
 * installs a generator that writes a voiced sound while speaking is set, and silence otherwise.
 * fedBytes counts every byte it hands out, so it serves both as the generator's time base and as
 * the test's measure of how long the app has recorded. The tests cover a live-socket result, the
 * fallback to batch upload, the notice for silence, and the two-step microphone denial.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.IconRes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

/** Voice translation from the mic tap, with speech fed to the microphone and the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaCodecWithoutOpus.class)
public class VoiceTranslationTest {
    /**
     * Kept so tests can queue failures with failNext and inspect the logged requests.
     */
    private ReplacementServer server;
    /**
     * Total bytes handed to the microphone. It is written on the recording thread and read by the
     * test thread, hence the AtomicLong.
     */
    private final AtomicLong fedBytes = new AtomicLong();
    /**
     * Read on the recording thread, so it is volatile. The silence test clears it before starting.
     */
    private volatile boolean speaking = true;

    @Before
    public void setUp() {
        server = ReplacementServer.start();
        // The device is online: its active network reaches the internet.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities that include internet, set on the active network so the app sees the device
        // as online.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // The microphone: 16 kHz mono PCM16, a voiced sound (150 Hz with harmonics, syllables at 4 Hz)
        // while speaking is set, silence after, paced at about real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Sample index is bytes / 2, so the waveform's phase continues smoothly from one
                // read to the next.
                long start = fedBytes.get() / 2;
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    // Time in seconds at 16000 samples per second.
                    double t = (start + i / 2) / 16000.0;
                    double voice = Math.sin(2 * Math.PI * 150 * t) + 0.5 * Math.sin(2 * Math.PI * 300 * t) + 0.25 * Math.sin(2 * Math.PI * 450 * t);
                    // The 4 Hz envelope ranges from 0.2 to 1.0. The three harmonics sum to at most
                    // 1.75, so the peak is 6000 * 1.75 = 10500, well within 16 bits.
                    int sample = speaking ? (int) (6000 * voice * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t))) : 0;
                    // Low byte first, then high byte: little-endian PCM16.
                    audioData[offsetInBytes + i] = (byte) sample;
                    audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
                }
                fedBytes.addAndGet(sizeInBytes);
                try {
                    // At 16 kHz mono 16-bit, audio arrives at 32 bytes per ms. For example, a
                    // 3200-byte read sleeps 100 ms, which keeps the feed near real time.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                // Reports the whole requested size as filled.
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the generator so it does not feed other test classes.
        ShadowAudioRecord.clearSource();
    }

    private static MainActivity start(boolean micAllowed) {
        // Permission is granted before the build so the activity sees it from the start.
        if (micAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tapMic(MainActivity activity) {
        activity.findViewById(IconRes.shareButton).performClick();
        // Runs the main-thread work posted by the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects, depth-first, the text of every shown TextView.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static boolean shows(MainActivity activity, String part) {
        for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    /** Records until about two seconds of speech reached the mic, then taps stop. */
    private void speakAndStop(MainActivity activity) throws InterruptedException {
        tapMic(activity);
        // 64000 bytes is 2 s of audio at 32000 bytes per second.
        AccountSettingsTest.waitUntil(() -> fedBytes.get() >= 64000);
        tapMic(activity);
    }

    @Test
    public void speechEndsWithTheServersFinalShownAndOneHistoryEntry() throws Exception {
        MainActivity activity = start(true);
        speakAndStop(activity);
        AccountSettingsTest.waitUntil(() -> new HistoryStore(activity).getHistory().size() == 1);
        Exchange entry = new HistoryStore(activity).getHistory().get(0);
        // The server's recognized original is a summary of the form "[x.x s of speech, -N dBFS]".
        assertTrue(entry.getOriginal(), entry.getOriginal().matches("\\[\\d\\.\\d s of speech, -\\d+ dBFS\\]"));
        assertEquals("[vi] " + entry.getOriginal(), entry.getTranslations().get(0).getText());
        assertTrue(shows(activity, "[vi] " + entry.getOriginal()));
        // The live path was used: a GET to /v2/live was logged.
        assertTrue(server.requests().stream().anyMatch(line -> line.startsWith("GET ") && line.endsWith(" /v2/live")));
    }

    @Test
    public void failedLiveSocketFallsBackToTheBatchUpload() throws Exception {
        // The handshake and both retries fail, so the session reports a socket error while recording.
        server.failNext("/v2/live", 3, 503, "");
        // All three /v2/live attempts get 503, so the audio must reach the server some other way.
        MainActivity activity = start(true);
        speakAndStop(activity);
        AccountSettingsTest.waitUntil(() -> new HistoryStore(activity).getHistory().size() == 1);
        // The fallback is a POST to /v2/transcribe.
        assertTrue(server.requests().contains("POST speech-upload.example /v2/transcribe"));
        // About 2.x seconds of speech were recognized and translated.
        assertTrue(shows(activity, "[vi] [2."));
    }

    @Test
    public void silenceGivesTheNothingRecognizedNotice() throws Exception {
        // Cleared before the start so the microphone only yields zeros.
        speaking = false;
        MainActivity activity = start(true);
        tapMic(activity);
        // The status shows while recording, before (and here without) any partial result.
        AccountSettingsTest.waitUntil(() -> shows(activity, activity.getString(R.string.voice_listening)));
        // Still records 2 s of silence before stopping, so only the empty result leads to the
        // notice.
        AccountSettingsTest.waitUntil(() -> fedBytes.get() >= 64000);
        tapMic(activity);
        AccountSettingsTest.waitUntil(() -> activity.getString(R.string.voice_nothing).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new HistoryStore(activity).getHistory().size());
    }

    @Test
    public void firstDenialExplainsAndTheSecondOffersTheSystemSettings() {
        MainActivity activity = start(false);
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Without the permission, the tap requests RECORD_AUDIO.
        tapMic(activity);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The test delivers the denial itself, with request code 1.
        activity.onRequestPermissionsResult(1, mic, denied);
        assertEquals(activity.getString(R.string.voice_need_mic), ShadowToast.getTextOfLatestToast());
        // The first denial only shows a toast, with no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());

        tapMic(activity);
        activity.onRequestPermissionsResult(1, mic, denied);
        // The second denial shows a dialog offering the system settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Other activities may have been started as well, such as onboarding. The loop skips to
        // the application details settings intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent targets this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
