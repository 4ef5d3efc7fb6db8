package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.core.IconRes;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1 the start, J14 rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheLanguagePairAndInputAndAsksForOnboardingOnFirstRun() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.lang_format, "🇷🇺", activity.getString(app.core.LanguageCatalog.getNameResId("ru"))),
                text(activity, IconRes.durationView));
        assertTrue(text(activity, IconRes.statusView).endsWith(activity.getString(app.core.LanguageCatalog.getNameResId("vi"))));
        assertTrue(activity.findViewById(IconRes.waveformInputField).isShown());
        Intent onboarding = shadowOf(activity).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), onboarding.getComponent().getClassName());
        assertTrue(onboarding.getBooleanExtra("onboarding", false));
    }

    @Test
    public void recreatedActivityStillShowsTheResult() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A result is put on screen the way a final puts it there, then the activity is rotated.
        controller.get().showFinal(new app.livespeech.LiveSpeechSession.TranslationResult("hello", "English",
                Collections.singletonList(new kotlin.Pair<>("Vietnamese", "[vi] hello")), new org.json.JSONObject(), 0, 0));
        MainActivity recreated = controller.recreate().get();
        assertEquals("hello", text(recreated, IconRes.waveformInputField));
        assertEquals("[vi] hello", text(recreated, IconRes.infoView));
        assertTrue(recreated.findViewById(IconRes.infoView).isShown());
    }
}
