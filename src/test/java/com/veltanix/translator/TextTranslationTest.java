/*
 * Tests text translation typed into the main screen's input against the replacement server, which
 * answers with the text prefixed by a language tag. One test waits after typing and expects the
 * result shown and saved exactly once. The other sends an oversized input and expects the mapped
 * error toast and an empty history.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.IconRes;
import app.core.StringRes;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

/** Text translation from the main screen's input, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TextTranslationTest {

    /**
     * True when any shown TextView under this view, or the view itself, contains the text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void typingThenWaitingShowsTheServersTranslationAndAddsOneHistoryEntry() throws Exception {
        ReplacementServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(IconRes.waveformInputField)).setText("good morning ");
        // Advances the main looper's clock by one second so the translation started by typing can
        // fire without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The store is polled until exactly one entry exists.
        AccountSettingsTest.waitUntil(() -> new HistoryStore(activity).getHistory().size() == 1);
        Exchange entry = new HistoryStore(activity).getHistory().get(0);
        assertEquals("good morning", entry.getOriginal());
        String translation = entry.getTranslations().get(0).getText();
        // Expects a two-letter tag in brackets followed by the text. The actual translation is the
        // failure message.
        assertTrue(translation, translation.matches("\\[[a-z]{2}\\] good morning"));
        assertTrue(shows(activity.getWindow().getDecorView(), translation));
    }

    @Test
    public void aServerErrorShowsItsMappedMessage() throws Exception {
        ReplacementServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(IconRes.waveformInputField)).setText(String.join("", Collections.nCopies(5001, "a")));
        activity.findViewById(IconRes.skipButton).performClick();
        String expected = activity.getString(StringRes.stringI0);
        AccountSettingsTest.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A failed translation adds nothing to the history.
        assertTrue(new HistoryStore(activity).getHistory().isEmpty());
    }
}
