/*
 * Drives the Voices screen through Robolectric against the shared replacement server. openVoices
 * reaches it from the main screen through Settings. The helpers then find rows and buttons by
 * their content descriptions. The tests cover three flows: downloading, unpacking and selecting a
 * neural voice that the main screen then speaks through; a download the server refuses with 503;
 * and previewing a voice that is not installed, plus opening the system TTS settings.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.IconRes;
import app.core.LanguageCatalog;
import app.core.StringRes;
import app.tts.VoiceModelManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ReplacementServer;

/** The Voices screen, opened from Settings: download a neural voice from the server, select it, and the main screen speaks through it. */
@RunWith(RobolectricTestRunner.class)
public class VoicesScreenTest {
    /**
     * The voice's display name, used to build the play and download content descriptions that
     * locate its row.
     */
    private static final String VOICE = "Mai ♀";
    private ReplacementServer server;

    @Before
    public void setUp() {
        // The server starts once per JVM and its request log is never cleared, so requests() also
        // holds earlier tests' requests; checks on it test containment, not order or count.
        server = ReplacementServer.start();
    }

    private static ActivityController<VoicesActivity> openVoices(MainActivity main) {
        // Settings opens first, and its done button is what starts the Voices screen; the
        // assertion fails if any other activity was started instead.
        SettingsActivity settings = AccountSettingsTest.openSettings(main);
        settings.findViewById(IconRes.doneButton).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(VoicesActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the captured intent, so it gets whatever extras Settings put on
        // it.
        return Robolectric.buildActivity(VoicesActivity.class, next).setup();
    }

    /** The view whose content description is the given text. */
    private static View described(View view, String description) {
        // String.valueOf turns a missing description into "null" rather than throwing. The search
        // is depth-first and returns the first match, or null when nothing matches.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row of the Vietnamese neural voice, found through its play button. */
    private static View voiceRow(Activity voices) {
        // The row is the play button's parent; with no such button this throws a
        // NullPointerException.
        return (View) described(voices.getWindow().getDecorView(), voices.getString(StringRes.playDesc, VOICE)).getParent();
    }

    private static String status(Activity voices) {
        // Relies on the row's second child being a group whose second child is the status text; a
        // layout change in the row breaks this lookup.
        return ((TextView) ((ViewGroup) ((ViewGroup) voiceRow(voices)).getChildAt(1)).getChildAt(1)).getText().toString();
    }

    private static View downloadButton(Activity voices) {
        return described(voices.getWindow().getDecorView(), voices.getString(StringRes.downloadDesc, VOICE));
    }

    /** Scrolls a list until the view is on screen, and tells whether it is then drawn whole. */
    static boolean scrolledToWhole(View view) {
        // With immediate set to true, scrolling parents jump the view into sight. The check then
        // holds only if the visible part is the full height, for example 48 of 48 pixels and not
        // 30. A height of 0 means the view was never laid out, so it counts as false.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect drawn = new Rect();
        return view.getGlobalVisibleRect(drawn) && drawn.height() == view.getHeight() && view.getHeight() > 0;
    }

    /**
     * A fixed screen size gives the scroll checks a definite viewport.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aVoiceTappedIsDownloadedAndUnpackedThenSelectedAndTheMainScreenSpeaksThroughIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken right after the main screen is built, before other screens can create TextToSpeech
        // instances that would become the "last" one.
        TextToSpeech mainTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ActivityController<VoicesActivity> controller = openVoices(main);
        VoicesActivity voices = controller.get();
        SharedPreferences prefs = main.getSharedPreferences("veltanix_translator", 0);

        assertTrue(scrolledToWhole(downloadButton(voices)));
        downloadButton(voices).performClick();
        // The download runs asynchronously, so the test polls until the completion toast appears.
        AccountSettingsTest.waitUntil(() -> voices.getString(StringRes.downloadDone).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().contains("GET downloads.example /tts-models/vi_vais1000.zip"));
        File dir = VoiceModelManager.INSTANCE.modelDir(voices, "vi_vais1000");
        // These are the entries the server's voice archive holds at its root.
        assertTrue(new File(dir, "model.onnx").isFile() && new File(dir, "tokens.txt").isFile() && new File(dir, "espeak-ng-data").isDirectory());
        assertEquals(voices.getString(StringRes.installedLabel), status(voices));

        // The language's system row takes the choice back; a tap on the installed voice selects it and speaks a sample with it.
        String systemRow = voices.getString(StringRes.systemLabel) + " · " + voices.getString(LanguageCatalog.getNameResId("vi"));
        // The system row's play description joins the system label and the language name with " ·
        // ".
        View system = (View) described(voices.getWindow().getDecorView(), voices.getString(StringRes.playDesc, systemRow)).getParent();
        assertTrue(scrolledToWhole(system));
        system.performClick();
        assertEquals("system", VoiceCatalog.INSTANCE.selectedVoiceId(prefs, "vi"));
        voiceRow(voices).performClick();
        assertEquals("vi_vais1000", VoiceCatalog.INSTANCE.selectedVoiceId(prefs, "vi"));
        assertTrue(voiceRow(voices).isSelected());
        AccountSettingsTest.waitUntil(ReadAloudTest::neuralPlaying);
        controller.pause().stop().destroy();
        AccountSettingsTest.waitUntil(() -> !ReadAloudTest.neuralPlaying());

        // Back on the main screen, a translation to Vietnamese is read by the neural voice, not the system one.
        ShadowTextToSpeech.addLanguageAvailability(LanguageCatalog.findByCode("vi").getTtsLocale());
        // Init success is delivered by hand after Vietnamese is marked available, so the main
        // screen's system engine counts as ready and is still bypassed.
        shadowOf(mainTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ReadAloudTest.translate(main, "привет");
        AccountSettingsTest.waitUntil(ReadAloudTest::neuralPlaying);
        // Null means the system engine was never asked to speak.
        assertEquals(null, shadowOf(mainTts).getLastSpokenText());
        main.findViewById(IconRes.micButton).performClick();
        // The mic tap comes before a wait for neural playback to end, so no audio outlives the
        // test.
        AccountSettingsTest.waitUntil(() -> !ReadAloudTest.neuralPlaying());
    }

    @Test
    public void aDownloadTheServerAnswersWithAnErrorShowsItsMessage() throws Exception {
        // Only the first request to the archive fails, with 503 and an empty body.
        server.failNext("/tts-models/vi_vais1000.zip", 1, 503, "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VoicesActivity voices = openVoices(main).get();
        downloadButton(voices).performClick();
        String message = voices.getString(StringRes.downloadFailedFmt, voices.getString(StringRes.serverError));
        AccountSettingsTest.waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(VoiceModelManager.INSTANCE.isInstalled(voices, "vi_vais1000"));
        // After the failure the row shows the voice's size again.
        assertEquals(voices.getString(StringRes.sizeMbLabel, 66), status(voices));
    }

    @Test
    public void aVoiceNotInstalledPreviewsItsSampleAndTheDefaultRowOpensTheSystemTtsSettings() throws Exception {
        // The device's media stack knows the sample's stream (one second long).
        DataSource sample = DataSource.toDataSource(VoiceCatalog.INSTANCE.sampleUrl("vi_vais1000"));
        // Duration 1000 ms and no preparation delay, so the shadow player can prepare and start at
        // once.
        ShadowMediaPlayer.addMediaInfo(sample, new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is collected; the preview is taken as the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        VoicesActivity voices = openVoices(Robolectric.buildActivity(MainActivity.class).setup().get()).get();
        voiceRow(voices).performClick();
        // Runs the posted prepare and start callbacks before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer preview = shadowOf(players.get(players.size() - 1));
        assertEquals(sample, preview.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());

        ViewGroup content = voices.findViewById(IconRes.contentLayout);
        // The content layout's first child is the system default row.
        assertEquals(voices.getString(StringRes.systemDefault), ((TextView) content.getChildAt(0)).getText().toString());
        content.getChildAt(0).performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(voices).getNextStartedActivity().getAction());
    }
}
