package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import app.core.IconRes;
import app.core.LanguageCatalog;
import app.core.StringRes;
import app.tts.TtsController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.server.ReplacementServer;

/** Read aloud: a shown translation goes to the system voice in its language; the notices and the fallback it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    @Before
    public void setUp() {
        ReplacementServer.start();
    }

    /** The device's TTS engine (the newest one created) finishes starting, with the language installed. */
    static TextToSpeech systemEngineReady(String code) {
        ShadowTextToSpeech.addLanguageAvailability(LanguageCatalog.findByCode(code).getTtsLocale());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** Types text on the main screen and taps translate, until the result is shown and saved. */
    static void translate(MainActivity main, String text) throws InterruptedException {
        int before = new HistoryStore(main).getHistory().size();
        ((EditText) main.findViewById(IconRes.waveformInputField)).setText(text);
        main.findViewById(IconRes.skipButton).performClick();
        AccountSettingsTest.waitUntil(() -> new HistoryStore(main).getHistory().size() == before + 1);
    }

    /** True while a neural voice's audio is being played: a worker of OnnxTtsEngine is inside its AudioTrack sink. */
    static boolean neuralPlaying() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("app.tts.OnnxTtsEngine$AudioTrackSink") && frame.getMethodName().equals("write")) return true;
            }
        }
        return false;
    }

    @Test
    public void speakingATranslationReachesTheSystemEngineWithItsTextAndLanguage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextToSpeech tts = systemEngineReady("vi");
        translate(main, "привет");
        String translation = new HistoryStore(main).getHistory().get(0).getTranslations().get(0).getText();
        // Auto-speak reads the new translation, then the translation's speak button reads it again.
        assertEquals(translation, shadowOf(tts).getLastSpokenText());
        shadowOf(tts).clearLastSpokenText();
        main.findViewById(IconRes.pauseButton).performClick();
        assertEquals(translation, shadowOf(tts).getLastSpokenText());
        assertEquals(LanguageCatalog.findByCode("vi").getTtsLocale(), shadowOf(tts).getCurrentLanguage());
        assertTrue(!neuralPlaying());
    }

    @Test
    public void noticesForNoLanguageAnUnsupportedOneAndAMissingEngineAndAVoiceNotInstalledFallsBackToTheSystem() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("veltanix_translator", 0);
        List<String> notices = new ArrayList<>();
        TtsController speaker = new TtsController(context, prefs, text -> {
            notices.add(text);
            return Unit.INSTANCE;
        });
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speaker.speak("Xin chào", "", true);
        speaker.speak("Xin chào", "vi", true);
        String vietnamese = context.getString(LanguageCatalog.getNameResId("vi"));
        assertEquals(Arrays.asList(context.getString(StringRes.emptyText), context.getString(StringRes.languageUnsupported, vietnamese)), notices);

        // The Vietnamese neural voice is selected but not installed: the system voice reads the text.
        VoiceCatalog.INSTANCE.saveVoice(prefs, "vi", "vi_vais1000");
        systemEngineReady("vi");
        speaker.speak("Xin chào", "vi", true);
        assertEquals("Xin chào", shadowOf(tts).getLastSpokenText());

        TtsController broken = new TtsController(context, prefs, text -> {
            notices.add(text);
            return Unit.INSTANCE;
        });
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        broken.speak("Xin chào", "vi", true);
        assertEquals(context.getString(StringRes.systemTtsMissing), notices.get(notices.size() - 1));
    }
}
