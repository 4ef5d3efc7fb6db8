/*
 * Tests the history screen end to end under Robolectric. Two results are pushed into the main
 * screen the way the voice session delivers them, and the click that opens history yields the
 * intent used to build HistoryActivity. The list is then measured and laid out by hand so its rows
 * exist as child views. The test checks the row order, copying a second translation, the hidden
 * second group of a one-translation entry, and clearing everything after the confirm dialog, both
 * on screen and in storage.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.core.IconRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.server.ReplacementServer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.util.List;
import app.livespeech.LiveSpeechSession;
import kotlin.Pair;
import org.json.JSONObject;

/** The History screen, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
    /**
     * Reads the source text of the row at this child index. Here the child index matches the
     * adapter position, because the list is not scrolled and both rows fit in the 720x2000 area.
     */
    private static String rowText(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(com.veltanix.translator.R.id.srcText)).getText().toString();
    }

    @Test
    public void showsBothTranslationsNewestFirstAndClearsAllAfterConfirming() {
        ReplacementServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // two finals as the voice session hands them to the main screen, which saves each one
        main.showFinal(new LiveSpeechSession.TranslationResult("good morning", "en",
                List.of(new Pair<>("ru", "доброе утро"), new Pair<>("vi", "chào buổi sáng")), new JSONObject(), 0, 0));
        main.showFinal(new LiveSpeechSession.TranslationResult("good night", "en",
                List.of(new Pair<>("ru", "спокойной ночи")), new JSONObject(), 0, 0));

        // Setup may already have started other activities, such as onboarding on first run.
        // Dropping them makes the next started activity the one from this click.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(IconRes.closeButton).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        RecyclerView list = history.findViewById(IconRes.recyclerView);
        // The list gets an exact 720x2000 size and a layout pass so the RecyclerView creates its
        // row views. Without this, getChildAt would find no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // "good night" was saved second, so newest first puts it at row 0.
        assertEquals("good night", rowText(list, 0));
        assertEquals("good morning", rowText(list, 1));
        // The "good morning" entry has two translations, and secondCopy copies the second one, the
        // Vietnamese text.
        list.getChildAt(1).findViewById(com.veltanix.translator.R.id.secondCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("chào buổi sáng", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The "good night" entry has a single translation, so its second group is gone.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(com.veltanix.translator.R.id.secondGroup).getVisibility());
        assertEquals(View.GONE, history.findViewById(IconRes.listTitleView).getVisibility());

        // Clearing first asks for confirmation, and only the positive button empties the history.
        history.findViewById(IconRes.listSecondaryButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work before the counts are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        // A fresh HistoryStore reads the persisted entries, so this checks storage and not only
        // the adapter.
        assertEquals(0, new HistoryStore(history).getHistory().size());
        assertEquals(View.VISIBLE, history.findViewById(IconRes.listTitleView).getVisibility());
    }
}
