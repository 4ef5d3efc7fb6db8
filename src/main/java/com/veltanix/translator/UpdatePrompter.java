/*
 * Drives the activity-side update UI. start applies the stored forced gate, calls
 * UpdateManager.resumeAndCheck with a callback that reapplies the gate, and subscribes to
 * UpdateStateHolder so that download states reach the UI thread. A Done state hands the file to
 * UpdateManager.handleDownloadedApk. Other states raise toasts only while a user-started retry is
 * pending, and lastMessageRes stops repeats. The warn and block dialogs both retry through
 * UpdateManager.checkUpdate, and a failed retry shows the block dialog again while blocking is
 * set.
 */
package com.veltanix.translator;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core.ErrorCodes;
import app.core.StringRes;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Гейт принудительного обновления, проверка обновления и состояние фоновой загрузки.
 * При блоке — не закрываемый диалог поверх контента. Побочные эффекты — колбэки активити:
 * onBlock вызывается при показе блока.
 */
public final class UpdatePrompter {

    public static final Companion Companion = new Companion(null);

    private final Activity activity;
    private final Function0 onBlock;

    /**
     * Set by showBlockDialog; only the NONE gate clears it.
     */
    private boolean blocking;

    /**
     * Holds only the block dialog. The warn dialog is not stored, so NONE does not dismiss it.
     */
    private AlertDialog dialog;

    private boolean warnShown;

    /**
     * True from retryCheck until the no-feed callback or a Failed state ends the retry.
     */
    private boolean awaitingRetry;
    /**
     * Resource id of the last toast. It is reset on each retry so the first status of a new retry
     * always shows.
     */
    private Integer lastMessageRes;

    public UpdatePrompter(Activity activity, Function0 onBlock) {
        Intrinsics.checkNotNullParameter(activity, "act");
        Intrinsics.checkNotNullParameter(onBlock, "onBlock");
        this.activity = activity;
        this.onBlock = onBlock;
    }

    public final boolean isBlocking() {
        return blocking;
    }

    public final void start() {
        UpdateManager updateManager = UpdateManager.INSTANCE;

        // 1) гейт строго до проверки обновления
        applyGate(updateManager.forcedGate(activity));

        // 2) resume-install уже скачанного + проверка раз/6ч + гейт по новому минимуму
        updateManager.resumeAndCheck(activity, gate -> {
            // Reached from showUpdatePrompt on the UI thread after the feed is saved, so a raised
            // minimum takes effect in this session.
            applyGate((UpdateManager.ForcedGate) gate);
            return Unit.INSTANCE;
        });

        // 3) состояние фоновой загрузки -> статусы/ошибки (+автоблок при блоке)
        UpdateStateHolder.INSTANCE.setListener(s -> {
            // setListener replays the stored state at once, so a Done published before start is
            // handled here too. Each state is posted to the UI thread before it touches dialogs or
            // toasts.
            activity.runOnUiThread(() -> applyState(s));
            return Unit.INSTANCE;
        });
    }

    public final void clearStateListener() {
        UpdateStateHolder.INSTANCE.setListener(null);
    }

    private final void applyGate(UpdateManager.ForcedGate gate) {
        switch (gate) {
            case NONE:
                // Lifting the gate clears blocking and dismisses any shown block dialog.
                blocking = false;
                AlertDialog d = dialog;
                if (d != null) {
                    d.dismiss();
                }
                dialog = null;
                break;
            case WARN:
                if (!warnShown) {
                    // не более одного раза на экземпляр (активити)
                    warnShown = true;
                    // The dismiss button has no listener, so it only closes the dialog.
                    new AlertDialog.Builder(activity)
                        .setTitle(StringRes.updateWarnTitle)
                        .setMessage(StringRes.updateWarnMessage)
                        .setPositiveButton(StringRes.updateButton, (dialog, which) -> retryCheck())
                        .setNegativeButton(StringRes.updateWarnDismiss, null)
                        .show();
                }
                break;
            case BLOCK:
                showBlockDialog();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final void showBlockDialog() {
        // blocking and onBlock run on every call, even when the dialog is already showing.
        blocking = true;
        onBlock.invoke();
        AlertDialog dlg = dialog;
        // Keeps the non-cancelable dialog from stacking when BLOCK arrives again.
        if (dlg != null && dlg.isShowing()) return;
        // Back cannot close this dialog, but tapping the button does close it before retryCheck
        // runs. That is why the failure paths call showBlockDialog again while blocking is set.
        dialog = new AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(StringRes.updateBlockTitle)
            .setMessage(StringRes.updateBlockMessage)
            .setPositiveButton(StringRes.updateButton, (di, w) -> retryCheck())
            .show();
    }

    private final void retryCheck() {
        awaitingRetry = true;
        lastMessageRes = null;
        UpdateManager.INSTANCE.checkUpdate(activity, () -> {
            awaitingRetry = false;
            String string = activity.getString(StringRes.updateNoFeed);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            showToast(string);
            if (blocking) { showBlockDialog(); }
            return Unit.INSTANCE;
        });
    }

    private final void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private final void applyState(UpdateStateHolder.UpdateState s) {
        if (s instanceof UpdateStateHolder.UpdateState.Done) {
            UpdateStateHolder.UpdateState.Done done = (UpdateStateHolder.UpdateState.Done) s;
            // Done is acted on even outside a retry. handleDownloadedApk ignores a missing file
            // and applies its own version guards.
            UpdateManager.INSTANCE.handleDownloadedApk(activity, done.getVersionCode(),
                new UpdateChecker(activity).updateFileFor(done.getVersionCode()));
            return;
        }

        // Вне retry-потока — молчим.
        if (!this.awaitingRetry) return;

        Integer rid = Companion.stateMessageRes(s);
        // A null id means the state has no message, such as Idle or Done, so no toast is shown.
        if (rid == null) return;
        int res = rid;

        Integer num = this.lastMessageRes;
        if (num != null) {
            // Downloading(10) followed by Downloading(20) maps to the same id, so only one toast
            // appears.
            if (res == num.intValue()) return;
        }

        this.lastMessageRes = rid;
        // Failed ends the retry and wraps the mapped error text in the failure format.
        if (s instanceof UpdateStateHolder.UpdateState.Failed) {
            awaitingRetry = false;
            String string = activity.getString(StringRes.updateFailedFormat, activity.getString(res));
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            showToast(string);
            if (this.blocking) {
                showBlockDialog();
            }
            return;
        }

        String message = this.activity.getString(res);
        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
        showToast(message);
    }

    public static final class Companion {

        private Companion() { }

        /**
         * Downloading maps to the progress text and Failed to the id that ErrorCodes gives for its
         * message. Done and Idle map to null, and any other UpdateState subclass throws.
         */
        public final Integer stateMessageRes(UpdateStateHolder.UpdateState s) {
            Intrinsics.checkNotNullParameter(s, "s");

            if (s instanceof UpdateStateHolder.UpdateState.Downloading) {
                return StringRes.updateDownloading;
            }

            if (s instanceof UpdateStateHolder.UpdateState.Failed) {
                return ErrorCodes.instance.errorMessageRes(((UpdateStateHolder.UpdateState.Failed) s).getMessage());
            }

            if (!(s instanceof UpdateStateHolder.UpdateState.Done)
                    && !Intrinsics.areEqual(s, UpdateStateHolder.UpdateState.Idle.INSTANCE)) {
                throw new NoWhenBranchMatchedException();
            }

            return null;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
