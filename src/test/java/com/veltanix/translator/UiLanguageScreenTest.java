/*
 * Tests the UI language screen reached from two places. From onboarding, a tapped row is only
 * marked and is applied when the continue button is pressed, and the next start no longer opens
 * onboarding. From Settings, the list is scrolled to its last row and a tap applies the language
 * and closes the screen at once. Application locales are process-wide, so each test ends by
 * resetting them.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import app.core.IconRes;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.server.ReplacementServer;

/** The UI language screen, from onboarding and from Settings. */
@RunWith(RobolectricTestRunner.class)
public class UiLanguageScreenTest {
    /**
     * The application locales would otherwise stay set for later tests, such as the German set
     * here.
     */
    @After
    public void resetLocales() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    /**
     * Clicks the first row whose text contains the name; each row must be a TextView. Throws
     * AssertionError when no row matches.
     */
    private static void tapRow(LanguageActivity screen, String name) {
        ViewGroup list = screen.findViewById(IconRes.formLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().contains(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void onboardingContinueAppliesTheSearchedChoiceAndTheNextStartSkipsOnboarding() {
        ReplacementServer.start();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent onboarding = shadowOf(first).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), onboarding.getComponent().getClassName());

        LanguageActivity screen = Robolectric.buildActivity(LanguageActivity.class, onboarding).setup().get();
        ((EditText) screen.findViewById(IconRes.editorInputField)).setText("deut");
        assertEquals(1, ((ViewGroup) screen.findViewById(IconRes.formLayout)).getChildCount());
        tapRow(screen, "German");
        // During onboarding a tap only marks the row with a check mark, and the locales stay
        // empty.
        assertEquals("", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertTrue(((TextView) ((ViewGroup) screen.findViewById(IconRes.formLayout)).getChildAt(0)).getText().toString().endsWith("\u2713"));
        // The view with id saveButton applies "de" and finishes the screen.
        screen.findViewById(IconRes.saveButton).performClick();
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertTrue(screen.isFinishing());

        // The second start shows the German hint and must not open LanguageActivity. The loop
        // drains every intent the start produced.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Text zum Übersetzen eingeben", ((EditText) second.findViewById(IconRes.waveformInputField)).getHint().toString());
        for (Intent next; (next = shadowOf(second).getNextStartedActivity()) != null; ) {
            assertTrue(!LanguageActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void fromSettingsTheLastLanguageIsScrolledToAndATapAppliesItAtOnce() {
        // With the onboarding extra set to false, the screen behaves as when opened from Settings.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.veltanix.translator", LanguageActivity.class.getName())
                .putExtra("onboarding", false);
        LanguageActivity screen = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
        // Opened from Settings, there is no continue button.
        assertEquals(View.GONE, screen.findViewById(IconRes.saveButton).getVisibility());
        ViewGroup list = screen.findViewById(IconRes.formLayout);
        // On a 360x640 dp screen, the last row must be fully scrolled into view on open.
        assertTrue(VoicesScreenTest.scrolledToWhole(list.getChildAt(list.getChildCount() - 1)));
        tapRow(screen, "Kyrgyz");
        // From Settings, the tap alone applies "ky" and finishes the screen.
        assertEquals("ky", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertTrue(screen.isFinishing());
    }
}
