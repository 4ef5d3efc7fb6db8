/*
 * Opens the main screen's language picker dialog and searches it by a language's name written in
 * another language. It then picks the language already on the target side and checks that the pair
 * saved in the "veltanix_translator" preferences is swapped.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import app.core.IconRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.server.ReplacementServer;
import org.robolectric.shadows.ShadowDialog;

/** The language picker of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePickerTest {
    /**
     * Depth-first search that checks the root itself first, then each child in order. It returns
     * the first view of the given type, or null when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void searchingByAnyNameAndPickingTheOtherSidesLanguageSwapsThePair() {
        ReplacementServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = main.getSharedPreferences("veltanix_translator", 0);
        // The view with id durationView shows the source language and opens the picker.
        main.findViewById(IconRes.durationView).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = find(dialog, ListView.class);
        // The unfiltered picker lists 19 languages.
        assertEquals(19, list.getAdapter().getCount());
        // the Russian name of the target side's language (default pair ru -> vi)
        find(dialog, EditText.class).setText("вьетнам");
        assertEquals(1, list.getAdapter().getCount());
        // The only row left is position 0. The result is read from the preferences: picking vi,
        // already langB, moves it to langA and the former langA, ru, to langB.
        list.performItemClick(null, 0, 0);
        assertEquals("vi", prefs.getString("langA", null));
        assertEquals("ru", prefs.getString("langB", null));
    }
}
