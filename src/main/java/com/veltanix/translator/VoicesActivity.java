/*
 * Shows a screen that lists voices for each language in the voice catalog and lets the user
 * preview, download and pick one, storing the choice in shared preferences. refreshVoiceList
 * rebuilds the whole list from three sources: the catalog, the download manager's installed and
 * progress state, and the saved selection. It runs again after every choice and after every
 * finished download. Installed voices speak a fixed sample through the ONNX engine, voices not yet
 * downloaded stream a remote sample through a MediaPlayer, and each language's system row uses the
 * platform TextToSpeech. Download and playback callbacks are posted with runOnUiThread before they
 * touch views or the set of running downloads. Starting any of the three audio paths stops the
 * others, and onPause stops all of them.
 */
package com.veltanix.translator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.Lang;
import app.core.LanguageCatalog;
import app.core.StringRes;

import app.binding.FooterBarBinding;

import app.tts.OnnxTtsEngine;
import app.tts.VoiceModelManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class VoicesActivity extends AppCompatActivity {
    private FooterBarBinding binding;
    /**
     * Created on first use; the same preferences object is passed to VoiceCatalog for every read
     * and write of the selection.
     */
    private final Lazy<SharedPreferences> prefs$delegate = LazyKt.lazy(() -> createPrefs(this));
    /**
     * Built on first use by getPlayback; stopAll, onDestroy and every play path reach the engine
     * through that getter.
     */
    private final Lazy<OnnxTtsEngine> playback$delegate = LazyKt.lazy(() -> createPlayback(this));
    /**
     * Holds the ids of downloads started here that have not yet finished or failed. downloadVoice
     * checks it so that a second tap or a list rebuild does not start the same download twice.
     * Entries are removed only on the UI thread, in showDownloadComplete and showDownloadError.
     */
    private final HashSet<String> loadingIds = new HashSet<>();
    /**
     * Maps a voice id to the status line of its row in the list currently shown. refreshVoiceList
     * clears it and buildVoiceRow fills it again, so progress callbacks look the row up by id
     * instead of holding a view that a rebuild may have removed.
     */
    private final HashMap<String, TextView> rowViews = new HashMap<>();
    /**
     * Sample sentences keyed by language code. When a code has no entry, speakWithVoice falls back
     * to the voice label and speakSystemSample falls back to "Hello".
     */
    private final Map<String, String> sampleTexts = MapsKt.mapOf(
            TuplesKt.to("ru", "Привет! Я твой переводчик. Сколько это стоит?"),
            TuplesKt.to("en", "Hello! I am your translator. How much is this?"),
            TuplesKt.to("vi", "Xin chào! Tôi là phiên dịch của bạn. Cái này giá bao nhiêu?"),
            TuplesKt.to("zh", "你好！我是你的翻译。这个多少钱？"));
    /**
     * Resource id of the theme's selectable item background, resolved once and shared by rows and
     * icon buttons.
     */
    private final Lazy<Integer> rowBackground$delegate = LazyKt.lazy(() -> getSelectableBackground(this));
    private TextToSpeech tts;
    /**
     * False until the TextToSpeech init callback reports success.
     */
    private boolean ttsReady;
    /**
     * The MediaPlayer for a remote sample, or null when none is active; only playRemoteSample
     * assigns it and releasePlayer clears it.
     */
    private MediaPlayer player;

    /**
     * Saves the voice as the choice for the language, rebuilds the list so the check mark moves,
     * then plays the sample with that voice.
     */
    private final void applyVoiceChoice(String langCode, VoiceCatalog.Voice voice) {
        VoiceCatalog voiceCatalog = VoiceCatalog.INSTANCE;
        SharedPreferences prefs = getPrefs();
        voiceCatalog.saveVoice(prefs, langCode, voice.getId());
        refreshVoiceList();
        speakWithVoice(voice);
    }

    /**
     * Returns at once if the id is already loading. Otherwise it marks the id, shows the last
     * known percent in the row (0 when the manager reports none) and starts the download with
     * callbacks for progress, completion and error. The mask 96 sets bits 5 and 6 (32 + 64), so
     * the two trailing nulls are not used and those two parameters keep their defaults.
     */
    private final void downloadVoice(VoiceCatalog.Voice voice) {
        if (this.loadingIds.contains(voice.getId())) {
            return;
        }
        this.loadingIds.add(voice.getId());
        TextView textView = this.rowViews.get(voice.getId());
        if (textView != null) {
            Integer progress = VoiceModelManager.INSTANCE.getProgress(voice.getId());
            textView.setText(formatProgress(progress != null ? progress.intValue() : 0));
        }
        VoiceModelManager.startDownload$default(VoiceModelManager.INSTANCE, this, voice.getId(),
                progress -> onDownloadProgress(this, voice, (Integer) progress),
                () -> onDownloadComplete(this, voice),
                error -> onDownloadError(this, voice, (String) error), null, null, 96, null);
    }

    /**
     * May be called off the UI thread, so the view update is posted to the UI thread.
     */
    private static final Unit onDownloadProgress(VoicesActivity voicesActivity, VoiceCatalog.Voice voice, int percent) {
        voicesActivity.runOnUiThread(() -> showDownloadProgress(voicesActivity, voice, percent));
        return Unit.INSTANCE;
    }

    /**
     * Looks the row up again because the list may have been rebuilt since the download started; a
     * row that is no longer shown is skipped.
     */
    private static final void showDownloadProgress(VoicesActivity voicesActivity, VoiceCatalog.Voice voice, int percent) {
        TextView textView = voicesActivity.rowViews.get(voice.getId());
        if (textView != null) {
            textView.setText(voicesActivity.formatProgress(percent));
        }
    }

    /**
     * The choice is saved on the calling thread before the UI work is posted, so the selection is
     * stored even if the screen is gone by the time the post runs.
     */
    private static final Unit onDownloadComplete(VoicesActivity voicesActivity, VoiceCatalog.Voice voice) {
        VoiceCatalog voiceCatalog = VoiceCatalog.INSTANCE;
        SharedPreferences prefs = voicesActivity.getPrefs();
        voiceCatalog.saveVoice(prefs, voice.getLangCode(), voice.getId());
        voicesActivity.runOnUiThread(() -> showDownloadComplete(voicesActivity, voice));
        return Unit.INSTANCE;
    }

    /**
     * Clears the loading mark before the destroyed check so the set never keeps a finished id. If
     * the screen is still alive, it confirms with a toast and rebuilds the list so the row shows
     * the new state and the saved choice.
     */
    private static final void showDownloadComplete(VoicesActivity voicesActivity, VoiceCatalog.Voice voice) {
        voicesActivity.loadingIds.remove(voice.getId());
        if (voicesActivity.isDestroyed()) {
            return;
        }
        voicesActivity.showToast(StringRes.downloadDone);
        voicesActivity.refreshVoiceList();
    }

    private static final Unit onDownloadError(VoicesActivity voicesActivity, VoiceCatalog.Voice voice, String error) {
        voicesActivity.runOnUiThread(() -> showDownloadError(voicesActivity, voice, error));
        return Unit.INSTANCE;
    }

    /**
     * Puts the row back to its size label and shows a long toast. The toast's detail text comes
     * from the resource id that the manager maps the error string to.
     */
    private static final void showDownloadError(VoicesActivity voicesActivity, VoiceCatalog.Voice voice, String error) {
        voicesActivity.loadingIds.remove(voice.getId());
        if (voicesActivity.isDestroyed()) {
            return;
        }
        TextView textView = voicesActivity.rowViews.get(voice.getId());
        if (textView != null) {
            textView.setText(voicesActivity.getString(StringRes.sizeMbLabel, Integer.valueOf(voice.getSizeMb())));
        }
        Toast.makeText(voicesActivity, voicesActivity.getString(StringRes.downloadFailedFmt, voicesActivity.getString(VoiceModelManager.INSTANCE.errorResId(error))), Toast.LENGTH_LONG).show();
    }

    /**
     * Halts all three audio paths: the remote sample player, the on-device engine and the system
     * TextToSpeech.
     */
    private final void stopAll() {
        releasePlayer();
        getPlayback().stop();
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * Calling it again, or with no player, only sets the field to null.
     */
    private final void releasePlayer() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            // Each step may fail on a player in a bad state; failures are ignored.
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Throwable ignored) {
            }
            try {
                mediaPlayer.reset();
            } catch (Throwable ignored) {
            }
            try {
                mediaPlayer.release();
            } catch (Throwable ignored) {
            }
        }
        this.player = null;
    }

    /**
     * Builds the row for one language's platform voice: a check icon, a fixed label and a play
     * button described as the system label, " · " and the language name. Tapping the row saves the
     * id "system" and plays the sample; the play button only plays it.
     */
    private final View buildSystemVoiceRow(String langCode, boolean selected) {
        LinearLayout row = createRowLayout();
        row.setSelected(selected);
        row.addView(createCheckIcon(selected));
        TextView textView = new TextView(this);
        textView.setText(getString(StringRes.systemLabel));
        textView.setTextColor(getThemeColor(ColorRes.colorTitle));
        textView.setTextSize(16.0f);
        textView.setPaddingRelative(dp(12), 0, dp(8), 0);
        // Width 0 with weight 1 lets the label take the space left after the fixed-size icons.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        row.addView(textView);
        row.addView(createPlayButton(getString(StringRes.systemLabel) + " · " + getString(LanguageCatalog.instance.getNameResId(langCode)), () -> onSystemVoicePlay(this, langCode)));
        row.setOnClickListener(view -> onSystemVoiceClick(this, langCode, view));
        return row;
    }

    private static final Unit onSystemVoicePlay(VoicesActivity voicesActivity, String langCode) {
        voicesActivity.speakSystemSample(langCode);
        return Unit.INSTANCE;
    }

    private static final void onSystemVoiceClick(VoicesActivity voicesActivity, String langCode, View view) {
        VoiceCatalog voiceCatalog = VoiceCatalog.INSTANCE;
        SharedPreferences prefs = voicesActivity.getPrefs();
        voiceCatalog.saveVoice(prefs, langCode, "system");
        voicesActivity.refreshVoiceList();
        voicesActivity.speakSystemSample(langCode);
    }

    /**
     * Builds the bold top entry that opens the device text-to-speech settings; tapping it changes
     * no saved choice.
     */
    private final View buildSystemDefaultRow() {
        TextView textView = new TextView(this);
        textView.setText(getString(StringRes.systemDefault));
        textView.setTextColor(getThemeColor(ColorRes.colorPrimary));
        textView.setTextSize(15.0f);
        // Style 1 is Typeface.BOLD.
        textView.setTypeface(textView.getTypeface(), 1);
        textView.setBackgroundColor(getThemeColor(ColorRes.colorRowBackground));
        textView.setPadding(dp(14), dp(15), dp(14), dp(15));
        textView.setMinimumHeight(dp(48));
        textView.setClickable(true);
        textView.setOnClickListener(view -> onSystemDefaultClick(this, view));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = dp(6);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    private static final void onSystemDefaultClick(VoicesActivity voicesActivity, View view) {
        voicesActivity.openTtsSettings();
    }

    private final void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds one catalog voice row. A voice counts as chosen only if its id matches the saved id
     * and it is installed, so a saved but uninstalled voice shows no check mark. The status line
     * shows, in order of priority, the installed label, the current percent or the size in MB.
     * Tapping an installed row selects the voice. Tapping any other row plays the remote sample,
     * and those rows also get a download button.
     */
    private final View buildVoiceRow(String langCode, VoiceCatalog.Voice voice, String selectedVoiceId) {
        String statusText;
        VoiceModelManager voiceModelManager = VoiceModelManager.INSTANCE;
        boolean isInstalled = voiceModelManager.isInstalled(this, voice.getId());
        LinearLayout row = createRowLayout();
        ImageView checkIcon = createCheckIcon(Intrinsics.areEqual(selectedVoiceId, voice.getId()) && isInstalled);
        row.setSelected(Intrinsics.areEqual(selectedVoiceId, voice.getId()) && isInstalled);
        LinearLayout linearLayout = new LinearLayout(this);
        // Orientation 1 is vertical, so the label sits above the status line.
        linearLayout.setOrientation(1);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        linearLayout.setPaddingRelative(dp(12), 0, dp(8), 0);
        TextView textView = new TextView(this);
        textView.setText(voice.getLabel());
        textView.setTextColor(getThemeColor(ColorRes.colorTitle));
        textView.setTextSize(16.0f);
        linearLayout.addView(textView);
        TextView statusView = new TextView(this);
        statusView.setTextSize(12.5f);
        statusView.setTextColor(getThemeColor(ColorRes.colorSecondary));
        Integer progress = voiceModelManager.getProgress(voice.getId());
        if (isInstalled) {
            statusText = getString(StringRes.installedLabel);
        } else if (progress != null) {
            statusText = formatProgress(progress.intValue());
        } else {
            statusText = getString(StringRes.sizeMbLabel, Integer.valueOf(voice.getSizeMb()));
        }
        statusView.setText(statusText);
        // Registered before the downloadVoice call below, which needs this entry to show the
        // percent right away.
        this.rowViews.put(voice.getId(), statusView);
        linearLayout.addView(statusView);
        // A download still running from before is picked up again.
        if (!isInstalled && voiceModelManager.getProgress(voice.getId()) != null) {
            downloadVoice(voice);
        }
        row.addView(checkIcon);
        row.addView(linearLayout);
        // isInstalled is captured when the row is built; the list is rebuilt after a download, so
        // the new row carries the new value.
        row.addView(createPlayButton(voice.getLabel(), () -> onVoicePlay(isInstalled, this, voice)));
        if (isInstalled) {
            row.setOnClickListener(view -> onInstalledVoiceClick(this, langCode, voice, view));
            return row;
        }
        row.addView(createDownloadButton(voice.getLabel(), () -> onDownloadClick(this, voice)));
        row.setOnClickListener(view -> onVoiceRowClick(this, voice, view));
        return row;
    }

    private static final Unit onVoicePlay(boolean installed, VoicesActivity voicesActivity, VoiceCatalog.Voice voice) {
        if (installed) {
            voicesActivity.speakWithVoice(voice);
        } else {
            voicesActivity.playRemoteSample(voice);
        }
        return Unit.INSTANCE;
    }

    private static final void onInstalledVoiceClick(VoicesActivity voicesActivity, String langCode, VoiceCatalog.Voice voice, View view) {
        voicesActivity.applyVoiceChoice(langCode, voice);
    }

    private static final Unit onDownloadClick(VoicesActivity voicesActivity, VoiceCatalog.Voice voice) {
        voicesActivity.downloadVoice(voice);
        return Unit.INSTANCE;
    }

    private static final void onVoiceRowClick(VoicesActivity voicesActivity, VoiceCatalog.Voice voice, View view) {
        voicesActivity.playRemoteSample(voice);
    }

    /**
     * Horizontal row (orientation 0) with vertically centred children (gravity 16) and the shared
     * selectable background.
     */
    private final LinearLayout createRowLayout() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        linearLayout.setBackgroundResource(getRowBackground());
        linearLayout.setPaddingRelative(dp(10), dp(8), dp(6), dp(8));
        linearLayout.setClickable(true);
        return linearLayout;
    }

    /**
     * Rebuilds the whole list from scratch. The order is the settings entry and a divider, then
     * for each language a header, its catalog voices each followed by an optional credit line, and
     * finally its system voice row. rowViews is cleared first so it holds only status views that
     * are on screen.
     */
    private final void refreshVoiceList() {
        ViewGroup viewGroup = this.binding.contentLayout;
        viewGroup.removeAllViews();
        this.rowViews.clear();
        viewGroup.addView(buildSystemDefaultRow());
        viewGroup.addView(createDivider());
        for (String langCode : VoiceCatalog.INSTANCE.getCodes()) {
            String string = getString(LanguageCatalog.instance.getNameResId(langCode));
            viewGroup.addView(createSectionHeader(string));
            VoiceCatalog voiceCatalog = VoiceCatalog.INSTANCE;
            SharedPreferences prefs = getPrefs();
            // Read once per language and used for every row of that language, including the system
            // row.
            String selectedVoiceId = voiceCatalog.selectedVoiceId(prefs, langCode);
            for (VoiceCatalog.Voice voice : voiceCatalog.forLanguage(langCode)) {
                viewGroup.addView(buildVoiceRow(langCode, voice, selectedVoiceId));
                // A credit resource of 0 means the voice has no credit line.
                if (voice.getCreditRes() != 0) {
                    viewGroup.addView(createHintView(voice.getCreditRes()));
                }
            }
            viewGroup.addView(buildSystemVoiceRow(langCode, Intrinsics.areEqual(selectedVoiceId, "system")));
        }
    }

    /**
     * Unchecked icons use INVISIBLE (4) rather than GONE, so checked and unchecked rows keep the
     * same text indent. importantForAccessibility 2 keeps this decorative icon out of screen
     * readers.
     */
    private final ImageView createCheckIcon(boolean checked) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(DrawableRes.checkIcon);
        imageView.setColorFilter(getThemeColor(ColorRes.colorPrimary));
        imageView.setVisibility(checked ? 0 : 4);
        imageView.setImportantForAccessibility(2);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        return imageView;
    }

    private final int getThemeColor(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    /**
     * Auto-link mask 1 turns web addresses in the credit text into links, and LinkMovementMethod
     * makes them tappable. The 46dp start padding equals the row's 10dp padding plus the 24dp icon
     * plus the 12dp text padding, so the credit lines up under the voice label.
     */
    private final View createHintView(int creditRes) {
        TextView textView = new TextView(this);
        textView.setAutoLinkMask(1);
        textView.setText(getString(creditRes));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTextColor(getThemeColor(ColorRes.colorSecondary));
        textView.setLinkTextColor(getThemeColor(ColorRes.colorPrimary));
        textView.setTextSize(12.0f);
        textView.setPaddingRelative(dp(46), 0, dp(10), dp(8));
        return textView;
    }

    private final View createDivider() {
        View view = new View(this);
        view.setBackgroundColor(getThemeColor(ColorRes.colorDivider));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, dp(1));
        layoutParams.topMargin = dp(18);
        layoutParams.bottomMargin = dp(2);
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Same 48dp touch target as the play button; the content description is the download
     * description filled with the voice label.
     */
    private final ImageView createDownloadButton(String contentDescription, Function0 onClick) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(android.R.drawable.stat_sys_download);
        imageView.setColorFilter(getThemeColor(ColorRes.colorPrimary));
        imageView.setBackgroundResource(getRowBackground());
        imageView.setPadding(dp(11), dp(11), dp(11), dp(11));
        imageView.setContentDescription(getString(StringRes.downloadDesc, new Object[]{contentDescription}));
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        imageView.setOnClickListener(view -> onDownloadButtonClick(onClick, view));
        return imageView;
    }

    private static final void onDownloadButtonClick(Function0 onClick, View view) {
        onClick.invoke();
    }

    /**
     * Negative percents mean not downloaded. For example, -1 gives the not-downloaded text and 42
     * gives the percent text with 42.
     */
    private final String formatProgress(int percent) {
        String string;
        if (percent < 0) {
            string = getString(StringRes.notDownloaded);
        } else {
            string = getString(StringRes.progressPercent, Integer.valueOf(percent));
        }
        return string;
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(10) is 27.5 and becomes 27.
     */
    private final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private final OnnxTtsEngine getPlayback() {
        return this.playback$delegate.getValue();
    }

    private final SharedPreferences getPrefs() {
        return this.prefs$delegate.getValue();
    }

    private final int getRowBackground() {
        return this.rowBackground$delegate.getValue().intValue();
    }

    private static final OnnxTtsEngine createPlayback(VoicesActivity voicesActivity) {
        return new OnnxTtsEngine(voicesActivity);
    }

    private static final void onTtsInit(VoicesActivity voicesActivity, int status) {
        // Status 0 is TextToSpeech.SUCCESS; until this callback runs, ttsReady stays false and
        // speakSystemSample only shows an error.
        voicesActivity.ttsReady = status == 0;
    }

    private static final void onBackClick(VoicesActivity voicesActivity, View view) {
        voicesActivity.finish();
    }

    /**
     * Tries the text-to-speech settings screen, then the general settings screen, and shows a
     * toast only when both launches throw.
     */
    private final void openTtsSettings() {
        boolean opened;
        try {
            // A missing settings activity throws, which is caught and leads to the fallback.
            startActivity(new Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            opened = true;
        } catch (Throwable th) {
            opened = false;
        }
        if (!opened) {
            // Fall back to the general settings screen.
            boolean fallbackOpened;
            try {
                startActivity(new Intent("android.settings.SETTINGS"));
                fallbackOpened = true;
            } catch (Throwable th2) {
                fallbackOpened = false;
            }
            if (!fallbackOpened) {
                showToast(StringRes.settingsNotFound);
            }
        }
    }

    /**
     * The content description is the play description filled with the given name, such as the
     * voice label or the system label with its language name.
     */
    private final ImageView createPlayButton(String contentDescription, Function0 onClick) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(DrawableRes.playIcon);
        imageView.setColorFilter(getThemeColor(ColorRes.colorPrimary));
        imageView.setBackgroundResource(getRowBackground());
        imageView.setPadding(dp(11), dp(11), dp(11), dp(11));
        imageView.setContentDescription(getString(StringRes.playDesc, new Object[]{contentDescription}));
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        imageView.setOnClickListener(view -> onPlayButtonClick(onClick, view));
        return imageView;
    }

    private static final void onPlayButtonClick(Function0 onClick, View view) {
        onClick.invoke();
    }

    private static final SharedPreferences createPrefs(VoicesActivity voicesActivity) {
        // VoiceCatalog reads and writes the saved voice choices in this file.
        return voicesActivity.getSharedPreferences("veltanix_translator", MODE_PRIVATE);
    }

    /**
     * Stops the system voice and any remote sample, then has the engine speak the language's
     * sample with the voice id. A playback error comes back through the callback and is shown as a
     * toast on the UI thread.
     */
    private final void speakWithVoice(VoiceCatalog.Voice voice) {
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        releasePlayer();
        String sample = this.sampleTexts.get(voice.getLangCode());
        String text = sample == null ? voice.getLabel() : sample;
        getPlayback().speak(voice.getId(), text, () -> onSpeakError(this));
    }

    private static final Unit onSpeakError(VoicesActivity voicesActivity) {
        voicesActivity.runOnUiThread(() -> showSpeakError(voicesActivity));
        return Unit.INSTANCE;
    }

    private static final void showSpeakError(VoicesActivity voicesActivity) {
        voicesActivity.showToast(StringRes.playbackError);
    }

    /**
     * Stops all other audio, then streams the catalog's sample URL for the voice. The new player
     * is stored before setDataSource, so both the failure path and the listeners can free it
     * through releasePlayer.
     */
    private final void playRemoteSample(VoiceCatalog.Voice voice) {
        getPlayback().stop();
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        releasePlayer();
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.player = mediaPlayer;
        // Content type 1 is speech and usage 1 is media.
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(1).setUsage(1).build());
        mediaPlayer.setOnPreparedListener(preparedPlayer -> onPlayerPrepared(preparedPlayer));
        mediaPlayer.setOnCompletionListener(completedPlayer -> onPlayerCompletion(this, completedPlayer));
        mediaPlayer.setOnErrorListener((failedPlayer, what, extra) -> onPlayerError(this, failedPlayer, what, extra));
        boolean started;
        try {
            mediaPlayer.setDataSource(VoiceCatalog.INSTANCE.sampleUrl(voice.getId()));
            // prepareAsync returns at once; playback starts later in onPlayerPrepared.
            mediaPlayer.prepareAsync();
            started = true;
        } catch (Throwable th) {
            started = false;
        }
        if (!started) {
            releasePlayer();
            showToast(StringRes.playbackError);
        }
    }

    private static final void onPlayerPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    private static final void onPlayerCompletion(VoicesActivity voicesActivity, MediaPlayer mediaPlayer) {
        voicesActivity.releasePlayer();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private static final boolean onPlayerError(VoicesActivity voicesActivity, MediaPlayer mediaPlayer, int what, int extra) {
        voicesActivity.releasePlayer();
        voicesActivity.runOnUiThread(() -> showPlayerError(voicesActivity));
        return true;
    }

    private static final void showPlayerError(VoicesActivity voicesActivity) {
        voicesActivity.showToast(StringRes.playbackError);
    }

    /**
     * Stops the engine and the remote player, sets the language's locale on the platform
     * TextToSpeech, then speaks the sample. Queue mode 0 (QUEUE_FLUSH) drops anything the system
     * voice was still saying; the utterance id is "vp". If tts is null, nothing is shown or
     * spoken.
     */
    private final void speakSystemSample(String langCode) {
        getPlayback().stop();
        releasePlayer();
        if (!this.ttsReady) {
            showToast(StringRes.playbackError);
            return;
        }
        Lang lang = LanguageCatalog.instance.findByCode(langCode);
        Integer num;
        try {
            TextToSpeech textToSpeech = this.tts;
            num = textToSpeech != null ? Integer.valueOf(textToSpeech.setLanguage(lang.getTtsLocale())) : null;
        } catch (Throwable th) {
            // An exception from setLanguage is treated like an unsupported language, so it leads
            // to the same toast.
            num = -2;
        }
        // -1: language data missing, -2: language not supported
        if ((num != null && num.intValue() == -1) || (num != null && num.intValue() == -2)) {
            Toast.makeText(this, getString(StringRes.languageUnsupported, getString(LanguageCatalog.instance.getNameResId(lang.getCode()))), Toast.LENGTH_LONG).show();
            return;
        }
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            String sample = this.sampleTexts.get(langCode);
            textToSpeech.speak(sample == null ? "Hello" : sample, 0, null, "vp");
        }
    }

    /**
     * Resolves the theme attribute to a drawable resource id; the true flag follows attribute
     * references.
     */
    private static final int getSelectableBackground(VoicesActivity voicesActivity) {
        TypedValue typedValue = new TypedValue();
        voicesActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        return typedValue.resourceId;
    }

    private final View createSectionHeader(String title) {
        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextColor(getThemeColor(ColorRes.colorPrimary));
        textView.setTextSize(15.0f);
        textView.setTypeface(textView.getTypeface(), 1);
        textView.setPaddingRelative(dp(2), dp(22), 0, dp(6));
        return textView;
    }

    /**
     * Inflates the layout, creates the platform TextToSpeech (its init callback later sets
     * ttsReady), wires the top button to close the screen and builds the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FooterBarBinding footerBarBindingInflate = FooterBarBinding.inflate(getLayoutInflater());
        this.binding = footerBarBindingInflate;
        setContentView(footerBarBindingInflate.getRoot());
        this.tts = new TextToSpeech(this, status -> onTtsInit(this, status));
        this.binding.menuButton.setOnClickListener(view -> onBackClick(this, view));
        refreshVoiceList();
    }

    /**
     * Frees the player and shuts down both speech engines before the base class teardown.
     */
    @Override
    protected void onDestroy() {
        releasePlayer();
        getPlayback().shutdown();
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Leaving the screen silences every audio path; nothing resumes on return.
     */
    @Override
    protected void onPause() {
        stopAll();
        super.onPause();
    }
}
