/*
 * Checks that diagnostics events reach the replacement server's /api/diag/latest while logs are
 * on. It also checks that no diag channel receives anything when logsEnabled is false. setUp
 * stores a device id and the ru/vi language pair, then pairs the device through AuthSession with a
 * server-issued code so the app starts signed in. translate hands a final straight to
 * MainActivity.showFinal, skipping audio. lastEvent waits for a new upload and returns its last
 * event.
 */
package com.veltanix.translator;

import static com.veltanix.translator.AccountSettingsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import app.core.AuthSession;
import app.livespeech.LiveSpeechSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ReplacementServer;

/** Diagnostics: a signed-in translation's event reaches /api/diag/latest while logs are on. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsUploadTest {
    private ReplacementServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("veltanix_translator", 0);
        prefs.edit().putString("deviceId", "device-diag").putString("langA", "ru").putString("langB", "vi").commit();
        // Pairing is done before any activity starts, so MainActivity sees a signed-in account
        // from the start.
        AuthSession.INSTANCE.pairDevice(prefs, "device-diag", server.issuePairingCode("diag@mail.example", "free"));
    }

    // A voice final as the session hands it to the screen: the app logs translation events there.
    private void translate(MainActivity main, String text) {
        // The result has the text, source ru, one vi pair with "[vi] " prefixed, an empty server
        // object and two zero values.
        main.showFinal(new LiveSpeechSession.TranslationResult(text, "ru",
                Collections.singletonList(new kotlin.Pair<>("vi", "[vi] " + text)), new JSONObject(), 0, 0));
    }

    private JSONObject lastEvent(int before) throws Exception {
        // Callers pass the upload count taken before acting, so only a newer upload satisfies the
        // wait.
        waitUntil(() -> server.diagUploads("latest").size() > before);
        List<String> bodies = server.diagUploads("latest");
        // Only the newest body is read, and only the last event in its events array.
        JSONArray events = new JSONObject(bodies.get(bodies.size() - 1)).getJSONArray("events");
        return events.getJSONObject(events.length() - 1);
    }

    @Test
    public void translationEventCarriesLanguagesAndLengthsAndTextOnlyWhenAllowed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int before = server.diagUploads("latest").size();
        translate(main, "hello world");
        JSONObject event = lastEvent(before);
        assertEquals("ru", event.getString("src"));
        assertEquals("vi", event.getString("dst"));
        // Only lengths are sent by default: 11 for "hello world", and the vi text's own length.
        // The text fields must be absent.
        assertEquals(11, event.getInt("origChars"));
        assertEquals("[vi] hello world".length(), event.getInt("transChars"));
        assertFalse(event.toString(), event.has("orig") || event.has("trans"));

        // With logsText set, the event also carries the original and translated text.
        prefs.edit().putBoolean("logsText", true).commit();
        before = server.diagUploads("latest").size();
        translate(main, "good night");
        event = lastEvent(before);
        assertEquals("good night", event.getString("orig"));
        assertEquals("[vi] good night", event.getString("trans"));
    }

    @Test
    public void withLogsOffNothingArrives() throws Exception {
        // Logs are turned off before MainActivity starts, and the counts are taken first.
        prefs.edit().putBoolean("logsEnabled", false).commit();
        int[] before = counts();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        translate(main, "hello again");
        // The history entry shows the final was handled. The one-second sleep gives any upload
        // time to arrive before all four channels are compared.
        waitUntil(() -> new HistoryStore(main).getHistory().size() == 1);
        Thread.sleep(1000);
        assertEquals(Arrays.toString(before), Arrays.toString(counts()));
    }

    private int[] counts() {
        return new int[]{server.diagUploads("latest").size(), server.diagUploads("errors").size(),
                server.diagUploads("trace").size(), server.diagUploads("device").size()};
    }
}
