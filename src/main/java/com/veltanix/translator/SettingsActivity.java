/*
 * Runs the app's settings screen: it binds switches and a radio group straight to
 * shared-preference keys, shows account and quota status, and handles code-based device sign-in
 * and sign-out. It also drives an in-app update flow. A tap on the action button moves through the
 * UpdateState values: check, download, install. Download progress comes back from
 * UpdateStateHolder through a listener that is registered in onResume and removed in onPause. A
 * pending, already verified download is restored from preferences when the screen comes back.
 * Network pairing runs on a plain thread, and its result is posted back to the UI thread before
 * any view or toast is touched.
 */
package com.veltanix.translator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.binding.SettingsScreenBinding;
import app.core.AuthSession;
import app.core.ErrorCodes;
import app.core.IconRes;
import app.core.StringRes;
import app.core.TierMapper;
import app.core.UiLanguage;
import app.core.UiLanguages;
import app.live.ApiUrls;
import app.live.LiveSession;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Settings screen: account sign-in/out, quota info, speed and log options, app updates.
public final class SettingsActivity extends AppCompatActivity {

    private static final Companion COMPANION = new Companion();

    /**
     * Bundle key holding the sign-in dialog's typed code, so the dialog can be reopened after
     * recreation.
     */
    private static final String STATE_SIGN_IN_CODE = "signInCode";

    /**
     * Both are lazy because getSharedPreferences and the checker need a context, and a context is
     * not attached yet while field initializers run.
     */
    private final Lazy prefsLazy = LazyKt.lazy(() -> createPrefs(this));
    private final Lazy updateCheckerLazy = LazyKt.lazy(() -> createUpdateChecker(this));

    private SettingsScreenBinding binding;

    /**
     * Kept so onSaveInstanceState can tell whether the dialog is showing and onDestroy can dismiss
     * it.
     */
    private AlertDialog signInDialog;
    private EditText signInInput;

    /**
     * Chooses what the action button does in onUpdateAction. Each path that changes the button
     * label or hint also sets this state.
     */
    private UpdateState updateState = UpdateState.NONE;
    /**
     * Details of the offered or restored update. They are filled by showUpdateResult or
     * restorePendingUpdate and handed to ApkUpdateService when a download starts.
     */
    private File apkFile;
    private int pendingVersionCode;
    private String pendingVersionName = "";
    private String apkUrl = "";
    private long pendingApkSize;
    private String pendingSha = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = SettingsScreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.footerView.setText(getString(StringRes.versionFormat, "1.68"));
        binding.descriptionView.setText(getString(StringRes.deviceIdFormat, getPrefs().getString("deviceId", "?")));

        // Each switch is set from preferences before its listener is attached, so this initial
        // setChecked does not write the value back.
        binding.darkModeSwitch.setChecked(getPrefs().getBoolean("logsEnabled", true));
        binding.autoSaveSwitch.setChecked(getPrefs().getBoolean("logsText", false));
        binding.autoSaveSwitch.setOnCheckedChangeListener((switchView, isChecked) -> onLogsTextChanged(this, switchView, isChecked));

        // After normalizing, only "fast" selects the fast button. Any other stored value shows the
        // econom button.
        String speedMode = LiveSession.Companion.normalizeSpeed(getPrefs().getString("speedMode", "econom"));
        binding.optionGroup.check(Intrinsics.areEqual(speedMode, "fast") ? IconRes.speedFast : IconRes.speedEconom);
        binding.optionGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onSpeedModeChanged(this, radioGroup, checkedId));
        binding.enableSwitch.setChecked(getPrefs().getBoolean("autoStop", true));
        binding.enableSwitch.setOnCheckedChangeListener((switchView, isChecked) -> onAutoStopChanged(this, switchView, isChecked));

        refreshQuotaInfo();
        refreshAccountViews();

        binding.primaryButton.setOnClickListener(v -> onDeviceClick(this, v));
        binding.primaryButton.setOnLongClickListener(v -> onDeviceLongClick(this, v));
        binding.secondaryButton.setOnClickListener(v -> onCabinetClick(this, v));
        binding.iconButton.setOnClickListener(v -> onBackClick(this, v));

        // The language button shows the flag of the current UI language. If no language matches
        // the tag, the flag is an empty string.
        UiLanguage language = UiLanguages.INSTANCE.findByTag(getUiLangTag());
        String flag = language != null ? language.getFlag() : null;
        binding.resetButton.setText(getString(StringRes.languageFormat, flag != null ? flag : ""));
        binding.resetButton.setOnClickListener(v -> onLanguageClick(this, v));
        binding.doneButton.setOnClickListener(v -> onVoicesClick(this, v));

        binding.actionButton.setOnClickListener(v -> onUpdateButtonClick(this, v));
        binding.darkModeSwitch.setOnCheckedChangeListener((switchView, isChecked) -> onLogsEnabledChanged(this, switchView, isChecked));
        binding.cancelButton.setOnClickListener(v -> onResetClick(this, v));

        // A non-null saved code, even an empty one, means the dialog was open, so it is rebuilt
        // with the text the user had typed.
        if (savedInstanceState != null) {
            String code = savedInstanceState.getString(STATE_SIGN_IN_CODE);
            if (code != null) showSignInDialog(code);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Account and quota are refreshed on every resume because sign-in, sign-out or another
        // screen may have changed the stored values.
        refreshAccountViews();
        refreshQuotaInfo();
        // Only restores when no in-memory update state exists, so an offered, downloading or ready
        // update is not replaced by the persisted one.
        if (updateState == UpdateState.NONE) restorePendingUpdate();
        // Registered here and cleared in onPause, so download progress updates only reach this
        // screen while it is in the foreground.
        UpdateStateHolder.INSTANCE.setListener((UpdateStateHolder.UpdateState state) -> onUpdateStateChanged(this, state));
    }

    @Override
    protected void onPause() {
        UpdateStateHolder.INSTANCE.setListener(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissed so the dialog window does not outlive the activity. After recreation it is
        // rebuilt from the saved code instead.
        if (signInDialog != null) {
            signInDialog.dismiss();
        }
        signInDialog = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The code is saved only while the dialog is visible. A null or missing EditText text is
        // saved as an empty string, which still reopens the dialog.
        if (signInDialog != null && signInDialog.isShowing()) {
            String text = "";
            if (signInInput != null && signInInput.getText() != null) {
                text = signInInput.getText().toString();
            }
            outState.putString(STATE_SIGN_IN_CODE, text);
        }
    }

    /**
     * Signed-in state is decided only by whether a refresh token is stored. Signed in shows e-mail
     * and tier with a sign-out button; signed out shows a sign-in prompt and hides the secondary
     * button.
     */
    private void refreshAccountViews() {
        AuthSession auth = AuthSession.INSTANCE;
        SharedPreferences prefs = getPrefs();
        boolean hasAccount = auth.hasRefreshToken(prefs);

        if (hasAccount) {
            TextView view = binding.label;
            int resId = StringRes.accountStatusFormat;
            SharedPreferences prefs1 = getPrefs();
            String email = auth.getAccountEmail(prefs1);
            // A blank e-mail and a tier with no string resource both show as a dash.
            if (StringsKt.isBlank(email)) email = "—";
            TierMapper tiers = TierMapper.INSTANCE;
            SharedPreferences prefs2 = getPrefs();
            Integer tierRes = tiers.stringResFor(auth.getAccountTier(prefs2));
            view.setText(getString(resId, new Object[]{email, tierRes == null ? "—" : getString(tierRes)}));
            binding.primaryButton.setText(getString(StringRes.signOut));
        } else {
            binding.label.setText(getString(StringRes.notSignedIn));
            binding.primaryButton.setText(getString(StringRes.signIn));
        }

        binding.secondaryButton.setVisibility(hasAccount ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a progress event from the update service onto the button and hint. Downloading disables
     * the button and shows the percent. Done marks the file READY, and if it exists, hands it to
     * UpdateManager. Failed returns to AVAILABLE so the next tap retries the download. Idle leaves
     * everything as it is.
     */
    private void applyUpdateState(UpdateStateHolder.UpdateState state) {
        if (state instanceof UpdateStateHolder.UpdateState.Downloading) {
            updateState = UpdateState.DOWNLOADING;
            binding.actionButton.setEnabled(false);
            binding.actionButton.setText(getString(StringRes.downloading));
            binding.hintView.setVisibility(View.VISIBLE);
            binding.hintView.setText(getString(StringRes.downloadingPercent, ((UpdateStateHolder.UpdateState.Downloading) state).getPercent()));
            return;
        }
        if (state instanceof UpdateStateHolder.UpdateState.Done) {
            UpdateStateHolder.UpdateState.Done done = (UpdateStateHolder.UpdateState.Done) state;
            // The file is located from the version code alone, so a Done event for a file that no
            // longer exists still switches to READY without calling UpdateManager.
            File file = getUpdateChecker().updateFileFor(done.getVersionCode());
            apkFile = file;
            updateState = UpdateState.READY;
            binding.actionButton.setEnabled(true);
            binding.actionButton.setText(getString(StringRes.install));
            binding.hintView.setVisibility(View.VISIBLE);
            binding.hintView.setText(getString(StringRes.readyHint));
            if (file.exists()) {
                UpdateManager.INSTANCE.handleDownloadedApk(this, done.getVersionCode(), file);
            }
            return;
        }
        if (state instanceof UpdateStateHolder.UpdateState.Failed) {
            updateState = UpdateState.AVAILABLE;
            binding.actionButton.setEnabled(true);
            binding.actionButton.setText(getString(StringRes.download));
            binding.hintView.setVisibility(View.VISIBLE);
            String code = ((UpdateStateHolder.UpdateState.Failed) state).getMessage();
            // The failure message is treated as an error code and mapped to a localized string
            // before it is shown.
            binding.hintView.setText(getString(StringRes.updateErrorFormat, getString(ErrorCodes.instance.errorMessageRes(code))));
            return;
        }
        if (Intrinsics.areEqual(state, UpdateStateHolder.UpdateState.Idle.INSTANCE)) return;
        // Reached only for an UpdateState subtype not handled above.
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Brings back a download that finished in an earlier session. A stored version code of 0 or
     * less means nothing is pending.
     */
    private void restorePendingUpdate() {
        int pending = getPrefs().getInt("pendingApkVersionCode", 0);
        if (pending <= 0) return;
        // 78 is the version code of this build
        if (pending <= 78) {
            try {
                // A pending build that is not newer than this one is stale. Its file is deleted,
                // and all five pending keys are cleared so this check does not repeat.
                getUpdateChecker().updateFileFor(pending).delete();
            } catch (Throwable error) {
                // a failed delete is ignored
            }
            getPrefs().edit().remove("pendingApkVersionCode").remove("pendingApkVersion").remove("pendingApkSize").remove("pendingApkSha").remove("pendingApkPath").apply();
            return;
        }
        long size = getPrefs().getLong("pendingApkSize", 0L);
        String sha = getPrefs().getString("pendingApkSha", "");
        // The file is trusted only if getVerifiedFile accepts it against the stored size and SHA.
        // On null, the state stays NONE, so the button performs a fresh check.
        File file = getUpdateChecker().getVerifiedFile(pending, size, sha != null ? sha : "");
        if (file == null) return;
        apkFile = file;
        pendingVersionCode = pending;
        String versionName = getPrefs().getString("pendingApkVersion", "");
        pendingVersionName = versionName != null ? versionName : "";
        pendingApkSize = size;
        pendingSha = sha != null ? sha : "";
        // apkUrl is not restored because READY only needs apkFile to install.
        updateState = UpdateState.READY;
        binding.hintView.setVisibility(View.VISIBLE);
        binding.hintView.setText(getString(StringRes.readyHint));
        binding.actionButton.setText(getString(StringRes.install));
    }

    /**
     * Builds the quota caption from stored minutes. A used value below zero, including the default
     * of -1, hides the caption entirely.
     */
    private void refreshQuotaInfo() {
        float used = getPrefs().getFloat("quotaUsedMin", -1.0f);
        if (used < 0) {
            binding.captionView.setVisibility(View.GONE);
            return;
        }
        int limit = getPrefs().getInt("quotaLimitMin", 0);
        SharedPreferences prefs = getPrefs();
        // An unknown or missing tier falls back to "anon" for both the label template and the tier
        // name.
        String tier = prefs.getString("tier", "anon");
        if (tier == null) tier = "anon";
        float premium = getPrefs().getFloat("premiumMin", 0.0f);

        NumbersFormatter formatters = NumbersFormatter.shared;
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        NumbersFormatter.Numbers fmt = formatters.format(locale, used, limit, premium);

        String limitStr = fmt.getLimit();
        // When the formatter gives no limit text, a localized "unknown" string is used instead.
        if (limitStr == null) limitStr = getString(StringRes.unknownLimit);

        TierMapper tiers = TierMapper.INSTANCE;
        Integer tierRes = tiers.stringResFor(tier);
        String tierName = tierRes == null ? "" : getString(tierRes);

        // The tier picks its own format string, which receives used, limit and tier name. For
        // example, used 12.5, limit 60 and premium 0 give a single line; any premium above zero
        // appends a second line with the premium minutes.
        String line = getString(tiers.labelResFor(tier), new Object[]{fmt.getUsed(), limitStr, tierName});
        if (premium > 0.0f) {
            line = line + "\n" + getString(StringRes.premiumInfo, new Object[]{fmt.getPremium()});
        }
        binding.captionView.setText(line);
        binding.captionView.setVisibility(View.VISIBLE);
    }

    private void showSignInDialog(String initialCode) {
        EditText input = new EditText(this);
        input.setHint(getString(StringRes.codeHint));
        input.setText(initialCode);
        input.setSelection(input.getText().length());

        // Converts 16 dp to pixels. At density 2.0 that is 32 px at the sides and 16 px on top.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(this);
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(input);

        signInDialog = new AlertDialog.Builder(this)
                .setTitle(StringRes.signIn)
                .setMessage(StringRes.signInMessage)
                .setView(container)
                .setPositiveButton(StringRes.submit, (dialog, which) -> submitSignInCode(this, input, dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
        // Stored after show() so onSaveInstanceState can read the live text.
        signInInput = input;
    }

    private void confirmReset() {
        new AlertDialog.Builder(this)
                .setMessage(StringRes.resetMessage)
                .setPositiveButton(StringRes.reset, (dialog, which) -> performReset(this, dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    private void confirmSignOut() {
        new AlertDialog.Builder(this)
                .setMessage(StringRes.signOutMessage)
                .setPositiveButton(StringRes.signOut, (dialog, which) -> signOut(this, dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    /**
     * The UI language tag is read from a string resource, so it follows the locale the resources
     * were resolved for.
     */
    private String getUiLangTag() {
        return UiLanguages.INSTANCE.normalizeTag(getString(StringRes.appToken));
    }

    /**
     * Returns the stored device id. If a new id is needed, generateDeviceId creates and persists
     * it. This runs on the pairing background thread.
     */
    private String getOrCreateDeviceId() {
        String stored = getPrefs().getString("deviceId", null);
        return ApiUrls.INSTANCE.valueOrFresh(stored, () -> generateDeviceId(this));
    }

    private UpdateChecker getUpdateChecker() {
        return (UpdateChecker) updateCheckerLazy.getValue();
    }

    /**
     * The checker's callback is routed through postUpdateResult, which moves to the UI thread
     * before views are updated.
     */
    private void checkForUpdate() {
        binding.hintView.setVisibility(View.VISIBLE);
        binding.hintView.setText(getString(StringRes.checking));
        getUpdateChecker().checkForUpdate((info, message) -> postUpdateResult(this, info, message));
    }

    private void startUpdateDownload() {
        // If apkUrl fails validation, a new check runs instead, and the download starts only after
        // a valid offer.
        if (!UpdateInfoParser.INSTANCE.isValidUrl(apkUrl)) {
            checkForUpdate();
            return;
        }
        updateState = UpdateState.DOWNLOADING;
        binding.actionButton.setEnabled(false);
        binding.actionButton.setText(getString(StringRes.downloading));
        binding.hintView.setVisibility(View.VISIBLE);
        // The UI is switched to downloading with 0 percent right away. Later percentages arrive
        // through UpdateStateHolder.
        binding.hintView.setText(getString(StringRes.downloadingPercent, 0));

        // The permission request is asynchronous. The service is started immediately regardless of
        // the user's answer.
        requestNotificationPermission();
        ApkUpdateService.Companion.start(this, pendingVersionCode, pendingVersionName, pendingApkSize, pendingSha, apkUrl);
    }

    private void sendSignInCode(String code) {
        // Blank codes are dropped silently. Otherwise pairing runs on a new thread because it
        // calls out to the network session.
        if (StringsKt.isBlank(code)) return;
        Toast.makeText(this, StringRes.sendingCode, Toast.LENGTH_SHORT).show();
        new Thread(() -> sendCodeInBackground(this, code)).start();
    }

    private SharedPreferences getPrefs() {
        return (SharedPreferences) prefsLazy.getValue();
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is only a runtime permission from API level 33, so older devices need
        // no request.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) return;

        try {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
        } catch (Throwable error) {
            // a failed request is ignored
        }
    }

    /**
     * NONE: a tap checks for updates. AVAILABLE: a tap downloads. DOWNLOADING: a tap is ignored.
     * READY: a tap installs apkFile.
     */
    private enum UpdateState {
        NONE, AVAILABLE, DOWNLOADING, READY
    }

    private static final class Companion {
        private Companion() {
        }

    }

    private static final SharedPreferences createPrefs(SettingsActivity settingsActivity) {
        return settingsActivity.getSharedPreferences("veltanix_translator", MODE_PRIVATE);
    }

    private static final void onLogsTextChanged(SettingsActivity settingsActivity, CompoundButton it, boolean checked) {
        settingsActivity.getPrefs().edit().putBoolean("logsText", checked).apply();
    }

    private static final void onSpeedModeChanged(SettingsActivity settingsActivity, RadioGroup it, int checkedId) {
        // Every checked id other than the fast button is stored as "econom".
        String newMode = checkedId == IconRes.speedFast ? "fast" : "econom";
        settingsActivity.getPrefs().edit().putString("speedMode", newMode).apply();
    }

    private static final void onLogsEnabledChanged(SettingsActivity settingsActivity, CompoundButton it, boolean checked) {
        settingsActivity.getPrefs().edit().putBoolean("logsEnabled", checked).apply();
    }

    private static final void onResetClick(SettingsActivity settingsActivity, View it) {
        settingsActivity.confirmReset();
    }

    private static final void performReset(SettingsActivity settingsActivity, DialogInterface it, int which) {
        // Clears the stored history. The confirmation toast reuses the reset button's string.
        new HistoryStore(settingsActivity).clear();
        Toast.makeText(settingsActivity, StringRes.reset, Toast.LENGTH_SHORT).show();
    }

    private static final void onAutoStopChanged(SettingsActivity settingsActivity, CompoundButton it, boolean isChecked) {
        settingsActivity.getPrefs().edit().putBoolean("autoStop", isChecked).apply();
    }

    /**
     * The same button signs out when a refresh token exists. Otherwise it opens the device-connect
     * web page.
     */
    private static final void onDeviceClick(SettingsActivity settingsActivity, View it) {
        AuthSession auth = AuthSession.INSTANCE;
        SharedPreferences prefs = settingsActivity.getPrefs();
        if (auth.hasRefreshToken(prefs)) {
            settingsActivity.confirmSignOut();
        } else {
            settingsActivity.openUrl("https://service.example/devices/connect");
        }
    }

    private static final boolean onDeviceLongClick(SettingsActivity settingsActivity, View it) {
        AuthSession auth = AuthSession.INSTANCE;
        SharedPreferences prefs = settingsActivity.getPrefs();
        // Returning false leaves the long press unconsumed when already signed in. When signed
        // out, it opens an empty code dialog.
        if (auth.hasRefreshToken(prefs)) return false;
        settingsActivity.showSignInDialog("");
        return true;
    }

    private static final void onCabinetClick(SettingsActivity settingsActivity, View it) {
        settingsActivity.openUrl("https://service.example/cabinet");
    }

    private static final void onBackClick(SettingsActivity settingsActivity, View it) {
        settingsActivity.finish();
    }

    private static final void onLanguageClick(SettingsActivity settingsActivity, View it) {
        // The language screen is opened with onboarding set to false.
        settingsActivity.startActivity(new Intent(settingsActivity, LanguageActivity.class).putExtra("onboarding", false));
    }

    private static final void onVoicesClick(SettingsActivity settingsActivity, View it) {
        settingsActivity.startActivity(new Intent(settingsActivity, VoicesActivity.class));
    }

    /**
     * After the tokens are cleared, both account and quota views are redrawn so the screen matches
     * the signed-out state.
     */
    private static final void signOut(SettingsActivity settingsActivity, DialogInterface it, int which) {
        AuthSession auth = AuthSession.INSTANCE;
        SharedPreferences prefs = settingsActivity.getPrefs();
        auth.clearTokens(prefs);
        settingsActivity.refreshAccountViews();
        settingsActivity.refreshQuotaInfo();
    }

    private static final void onUpdateButtonClick(SettingsActivity settingsActivity, View it) {
        settingsActivity.onUpdateAction();
    }

    private static final UpdateChecker createUpdateChecker(SettingsActivity settingsActivity) {
        return new UpdateChecker(settingsActivity);
    }

    /**
     * Progress events may come from another thread, so they are re-posted to the UI thread before
     * applyUpdateState touches views.
     */
    private static final Unit onUpdateStateChanged(SettingsActivity settingsActivity, UpdateStateHolder.UpdateState s) {
        settingsActivity.runOnUiThread(() -> dispatchUpdateState(settingsActivity, s));
        return Unit.INSTANCE;
    }

    private static final Unit postUpdateResult(SettingsActivity settingsActivity, UpdateChecker.UpdateInfo info, String it) {
        settingsActivity.runOnUiThread(() -> showUpdateResult(info, settingsActivity));
        return Unit.INSTANCE;
    }

    /**
     * A null result means the check failed, and the state is left unchanged. A newer build stores
     * its details for download and shows release notes chosen for the device language, or a short
     * notice if the notes are blank. Otherwise the hint shows "up to date" and the state resets to
     * NONE.
     */
    private static final void showUpdateResult(UpdateChecker.UpdateInfo result, SettingsActivity settingsActivity) {
        if (result == null) {
            settingsActivity.binding.hintView.setText(settingsActivity.getString(StringRes.checkFailed));
            return;
        }
        UpdateInfoParser parsers = UpdateInfoParser.INSTANCE;
        // 78 is the version code of this build
        if (parsers.isNewer(result, 78)) {
            settingsActivity.pendingVersionCode = result.getVersionCode();
            settingsActivity.pendingVersionName = result.getVersion();
            settingsActivity.pendingApkSize = result.getSize();
            settingsActivity.pendingSha = result.getSha256();
            settingsActivity.apkUrl = result.getDownloadUrl();
            String language = settingsActivity.getResources().getConfiguration().getLocales().get(0).getLanguage();
            String notes = parsers.pickNotes(result, language);
            if (StringsKt.isBlank(notes)) {
                settingsActivity.binding.hintView.setText(settingsActivity.getString(StringRes.updateAvailable, result.getVersion()));
            } else {
                settingsActivity.binding.hintView.setText(settingsActivity.getString(StringRes.updateAvailableNotes, result.getVersion(), notes));
            }
            settingsActivity.binding.actionButton.setText(settingsActivity.getString(StringRes.download));
            settingsActivity.updateState = UpdateState.AVAILABLE;
            return;
        }
        settingsActivity.binding.hintView.setText(settingsActivity.getString(StringRes.upToDate));
        settingsActivity.updateState = UpdateState.NONE;
    }

    private static final void dispatchUpdateState(SettingsActivity settingsActivity, UpdateStateHolder.UpdateState s) {
        settingsActivity.applyUpdateState(s);
    }

    private static final void submitSignInCode(SettingsActivity settingsActivity, EditText editText, DialogInterface dialog, int which) {
        settingsActivity.sendSignInCode(editText.getText().toString());
    }

    /**
     * Pairing returns an e-mail or throws. Either outcome is carried in a single Object to the UI
     * thread, where handleSignInResult tells them apart with instanceof.
     */
    private static final void sendCodeInBackground(SettingsActivity settingsActivity, String code) {
        // holds either the returned e-mail or the thrown error
        Object tempResult;
        try {
            AuthSession auth = AuthSession.INSTANCE;
            SharedPreferences prefs = settingsActivity.getPrefs();
            tempResult = auth.pairDevice(prefs, settingsActivity.getOrCreateDeviceId(), code);
        } catch (Throwable error) {
            tempResult = error;
        }
        Object result = tempResult;
        settingsActivity.runOnUiThread(() -> handleSignInResult(result, settingsActivity));
    }

    /**
     * On success, the e-mail is shown in a long toast and account and quota are redrawn. On
     * failure, only the text from classifyError is shown.
     */
    private static final void handleSignInResult(Object result, SettingsActivity settingsActivity) {
        Throwable e;
        if (!(result instanceof Throwable)) {
            String email = (String) result;
            // A blank e-mail is shown as a dash.
            if (StringsKt.isBlank(email)) email = "—";
            Toast.makeText(settingsActivity, settingsActivity.getString(StringRes.signInResult, email), Toast.LENGTH_LONG).show();
            settingsActivity.refreshAccountViews();
            settingsActivity.refreshQuotaInfo();
        }
        e = result instanceof Throwable ? (Throwable) result : null;
        if (e != null) {
            Toast.makeText(settingsActivity, AuthSession.INSTANCE.classifyError(e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A fresh random UUID is saved with apply(), so it is written asynchronously and read back
     * from the in-memory preferences on the next call.
     */
    private static final String generateDeviceId(SettingsActivity settingsActivity) {
        String newId = UUID.randomUUID().toString();
        settingsActivity.getPrefs().edit().putString("deviceId", newId).apply();
        return newId;
    }

    private final void onUpdateAction() {
        switch (updateState) {
            case NONE -> checkForUpdate();
            case AVAILABLE -> startUpdateDownload();
            case DOWNLOADING -> {
            }
            case READY -> {
                // READY without a file does nothing, so the button stays in READY until the state
                // changes.
                if (apkFile != null) {
                    getUpdateChecker().installApk(apkFile);
                }
            }
        }
    }

    private final void openUrl(String url) {
        try {
            // NEW_TASK is added to the browser intent. A failure to start any activity is
            // swallowed, so the tap has no visible effect.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable error) {
            // a missing browser is ignored
        }
    }
}
