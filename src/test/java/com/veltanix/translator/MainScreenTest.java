/*
 * Drives MainActivity under Robolectric through a first-run start, copying a shown translation,
 * editing it from a long-press dialog, and recreation with that dialog open. Results are injected
 * through showFinal in the form the voice session hands them over, so each one is also saved.
 * Assertions read both the views and a fresh HistoryStore, which sees what was persisted.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.IconRes;
import app.core.LanguageCatalog;
import app.livespeech.LiveSpeechSession;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start, copy, edit and rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reads the text of the view with this id. That view must be a TextView, or the cast fails.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // A final as the voice session hands it to the screen: shown and added to the history.
    private static void showFinal(MainActivity activity, String original, String translation) {
        activity.showFinal(new LiveSpeechSession.TranslationResult(original, "en",
                Collections.singletonList(new kotlin.Pair<>("vi", translation)), new JSONObject(), 0, 0));
    }

    /**
     * Depth-first search for the first EditText, such as the one inside a dialog's decor view;
     * returns null when there is none.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void startShowsTheLanguagePairAndInputAndAsksForOnboardingOnFirstRun() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a 360x640 dp screen, the views with ids shareButton and deleteButton must be scrolled
        // fully into view, as checked by VoicesScreenTest.scrolledToWhole.
        for (int mic : new int[] {IconRes.shareButton, IconRes.deleteButton}) {
            assertTrue(VoicesScreenTest.scrolledToWhole(activity.findViewById(mic)));
        }
        // The source label is lang_format filled with the flag and the localized name. The default
        // source is ru.
        assertEquals(activity.getString(R.string.lang_format, "🇷🇺", activity.getString(LanguageCatalog.getNameResId("ru"))),
                text(activity, IconRes.durationView));
        // The target label ends with the localized name of vi, the default target.
        assertTrue(text(activity, IconRes.statusView).endsWith(activity.getString(LanguageCatalog.getNameResId("vi"))));
        assertTrue(activity.findViewById(IconRes.waveformInputField).isShown());
        // On first run, setup itself starts LanguageActivity with the onboarding extra set to
        // true.
        Intent onboarding = shadowOf(activity).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), onboarding.getComponent().getClassName());
        assertTrue(onboarding.getBooleanExtra("onboarding", false));
    }

    @Test
    public void copyPutsTheShownTranslationOnTheClipboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In this test the view with id stopButton is the control that copies the shown
        // translation.
        showFinal(activity, "hello", "[vi] hello");
        activity.findViewById(IconRes.stopButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("[vi] hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anEditRewritesTheLastHistoryEntryAndABlankEditIsIgnored() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        showFinal(activity, "hello", "[vi] hello");
        // The first edit replaces the translation and the blank "   " edit is ignored, so both
        // passes expect "xin chào". The final count of 1 shows that an edit rewrites the entry
        // instead of adding one.
        for (String edit : new String[]{"xin chào", "   "}) {
            // A long press on the shown translation opens the edit dialog.
            activity.findViewById(IconRes.infoView).performLongClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            editTextIn(dialog.getWindow().getDecorView()).setText(edit);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-thread work posted by the positive button before the view and the
            // store are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("xin chào", text(activity, IconRes.infoView));
            assertEquals("xin chào", new HistoryStore(activity).getHistory().get(0).getTranslations().get(0).getText());
        }
        assertEquals(1, new HistoryStore(activity).getHistory().size());
    }

    @Test
    public void recreatedActivityStillShowsTheResultAndTheOpenEdit() {
        // The controller is kept so the same activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        showFinal(controller.get(), "hello", "[vi] hello");
        controller.get().findViewById(IconRes.infoView).performLongClick();
        editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("draft");
        // Recreation destroys and rebuilds the activity. The input, the result, the open dialog
        // and its unsaved draft must all survive it.
        MainActivity recreated = controller.recreate().get();
        // The original text is shown back in the input field.
        assertEquals("hello", text(recreated, IconRes.waveformInputField));
        assertEquals("[vi] hello", text(recreated, IconRes.infoView));
        assertTrue(recreated.findViewById(IconRes.infoView).isShown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("draft", editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString());
    }
}
