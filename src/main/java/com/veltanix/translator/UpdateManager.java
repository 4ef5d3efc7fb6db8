/*
 * Coordinates self-update: feed checks through UpdateChecker, caching the latest version and a
 * forced minimum in the "veltanix_translator" prefs, background downloads through
 * ApkUpdateService, and launching the installer. UpdatePrompter.start calls resumeAndCheck, which
 * first retries an already verified pending APK and then, at most once per 6 hours, fetches the
 * feed, saves it and reports the forced gate on the UI thread. checkUpdate is the user-started
 * path: cached verified file, else a download from the cached URL, else a feed fetch. Installs of
 * downloaded or pending files pass through handleDownloadedApk, whose decideAction applies the
 * stale, duplicate, background and permission guards.
 */
package com.veltanix.translator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * The guards below are static, so they are shared by every activity and last only as long as the
 * process. The values in "veltanix_translator" prefs outlive it.
 */
public final class UpdateManager {

    /**
     * handleDownloadedApk maps each value to one side effect: install, queue, ask or do nothing.
     */
    public enum InstallAction { NOW, LATER, SKIP, ASK }

    // Последний versionCode, под который уже вызван system-install (защита от двойного запуска).
    private static volatile int nowVc = 0;

    // Installer уже показан для этого versionCode без разрешения на установку (повторно не спрашиваем).
    private static volatile int askVc = 0;

    // Приложение в фоне. Install разрешён только когда false; иначе — ждём возвращения.
    private static volatile boolean background = false;

    // Готовый к установке APK, отложенный пока приложение в фоне; ставится при setBackground(false).
    private static volatile Pair<Integer, File> pendingInstall = null;

    // Не даём запускать параллельную проверку обновления.
    private static volatile boolean checking = false;

    public static final UpdateManager INSTANCE = new UpdateManager();

    private UpdateManager() { }

    /**
     * Only a switch to foreground with a context replays the queued APK. A null context still
     * updates the flag but keeps the pending pair for a later call. The field is cleared before
     * handling, so a second setBackground(false) cannot install the same pair twice.
     */
    public final void setBackground(Context context, boolean value) {
        background = value;
        if (value || context == null) return;

        Pair<Integer, File> pending = pendingInstall;
        if (pending != null) {
            pendingInstall = null;

            // Повторно проверяем защиты (stale/nowVc/askVc)
            handleDownloadedApk(context, pending.getFirst(), pending.getSecond());
        }
    }

    /**
     * This method is pure, and the order of the checks matters. Because the duplicate test comes
     * before the background test, an install that was already launched is never queued again.
     * Example with currentVc 78: candidate 80, nowVc 0, in foreground, no install permission and
     * askVc 0 gives ASK. The same call with askVc 80 gives SKIP.
     */
    public final InstallAction decideAction(int candidate, int currentVc, int nowVc,
                                                   boolean background, boolean canInstall, int askVc) {

        if (candidate <= currentVc || candidate == nowVc) return InstallAction.SKIP;  // stale/уже стоит/уже запущен

        if (background) return InstallAction.LATER;                                   // фон — встанет при возврате

        if (!canInstall) return candidate == askVc ? InstallAction.SKIP : InstallAction.ASK;

        return InstallAction.NOW;
    }

    public final void resumeAndCheck(Activity activity, Function1 onForcedChecked) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        SharedPreferences sharedPrefs = activity.getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE);
        UpdateChecker updateChecker = new UpdateChecker(activity);

        int pendingVc = sharedPrefs.getInt("pendingApkVersionCode", 0);

        // Уже запущенную установку этой версии не повторяем.
        if (pendingVc > 78 && pendingVc != nowVc) {
            long pendingSize = sharedPrefs.getLong("pendingApkSize", 0L);
            String strOrDefault = sharedPrefs.getString("pendingApkSha", "");
            // A null result means no usable file for that version, size and hash, so nothing is
            // installed here.
            File verifiedFile = updateChecker.getVerifiedFile(pendingVc, pendingSize, strOrDefault != null ? strOrDefault : "");
            // While the gate is BLOCK, the pending file is left for a later call.
            if (verifiedFile != null && forcedGate(activity) != ForcedGate.BLOCK) {
                handleDownloadedApk(activity, pendingVc, verifiedFile);
            }
        }

        long now = System.currentTimeMillis();
        // 21600000 ms is 6 h. A check 5 h ago returns here; a stored 0 (no check yet) always
        // passes. The pending-install step above runs even when the throttle stops the check.
        if (checking || now - sharedPrefs.getLong("lastUpdateCheckMs", 0L) < 21600000L) return;

        checking = true;
        // The timestamp is written before the reply arrives, so a failed fetch still counts toward
        // the 6-hour window.
        sharedPrefs.edit().putLong("lastUpdateCheckMs", now).apply();

        updateChecker.checkForUpdate((updateInfo, langCode) ->
            onUpdateChecked(sharedPrefs, updateChecker, activity, onForcedChecked, updateInfo, langCode));
    }

    /** Гейт по сохранённому минимуму: WARN, а через сутки после первого появления — BLOCK. */
    public final ForcedGate forcedGate(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        SharedPreferences prefs = context.getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE);
        // A minimum of 78 or below, or no stored minimum, means no forced update.
        if (prefs.getInt("forcedMinVc", 0) <= 78) return ForcedGate.NONE;

        long firstSeen = prefs.getLong("forcedFirstSeenMs", 0L);

        // 86400000 ms is 24 h. A first sighting 25 h ago gives BLOCK and one 23 h ago gives WARN.
        // A missing first-seen time stays WARN.
        return (firstSeen > 0 && System.currentTimeMillis() - firstSeen >= 86400000L)
                ? ForcedGate.BLOCK : ForcedGate.WARN;
    }

    public final void checkUpdate(Activity activity, Function0 onNoFeed) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onNoFeed, "onNoFeed");

        SharedPreferences sharedPrefs = activity.getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE);
        UpdateChecker updateChecker = new UpdateChecker(activity);

        int latestVersionCode = sharedPrefs.getInt("updLatestVc", 0);
        // With no cached version above 78, the method returns without calling onNoFeed.
        if (latestVersionCode <= 78) return;

        long latestSize   = sharedPrefs.getLong("updLatestSize", 0L);
        String latestSha  = sharedPrefs.getString("updLatestSha", "");
        if (latestSha == null) {
            latestSha = "";
        }

        // Уже скачан (фоновый прогресс или прошлый тап) — сразу в инсталлер, без сети
        File readyApk = updateChecker.getVerifiedFile(latestVersionCode, latestSize, latestSha);

        if (readyApk != null) {
            // This path calls installApk directly rather than through handleDownloadedApk, so
            // nowVc, askVc and the background flag are neither checked nor updated.
            updateChecker.installApk(readyApk);
            return;
        }

        // Есть валидный URL в кэше — запускаем ФОНОВУЮ загрузку через ApkUpdateService.
        String downloadUrl = sharedPrefs.getString("updLatestUrl", "");
        if (downloadUrl == null) {
            downloadUrl = "";
        }

        if (UpdateInfoParser.INSTANCE.isValidUrl(downloadUrl)) {
            // A failure to start the service is swallowed, and the method still returns without
            // fetching the feed.
            try {
                String latestVersion = sharedPrefs.getString("updLatestVer", "");
                if (latestVersion == null) {
                    latestVersion = "";
                }
                ApkUpdateService.Companion.start(activity, latestVersionCode, latestVersion, latestSize, latestSha, downloadUrl);
            } catch (Throwable ignored) {
            }

            return;
        }

        // Нет валидного URL в кэше — запрашиваем обновление и запускаем ту же фоновую загрузку.
        updateChecker.checkForUpdate((updateInfo, langCode) ->
            onForcedCheck(activity, onNoFeed, sharedPrefs, updateInfo, langCode));
    }

    /** Сохраняет данные последней версии; минимум выше текущей версии запоминается вместе со временем первого появления. */
    private final void saveUpdateInfo(SharedPreferences sharedPrefs, UpdateChecker.UpdateInfo updateInfo) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        // All fields go into one editor and are applied once, so the cached URL, size and hash
        // always belong to the same version.
        edit.putInt("updLatestVc", updateInfo.getVersionCode())
            .putString("updLatestVer", updateInfo.getVersion())
            .putLong("updLatestSize", updateInfo.getSize())
            .putString("updLatestSha", updateInfo.getSha256())
            .putString("updLatestUrl", updateInfo.getDownloadUrl());

        if (updateInfo.getMinSupportedVersionCode() > 78) {
            edit.putInt("forcedMinVc", updateInfo.getMinSupportedVersionCode());

            // The first-seen time is written only once, so later checks do not restart the 24-hour
            // clock that forcedGate measures.
            if (sharedPrefs.getLong("forcedFirstSeenMs", 0L) <= 0) {
                edit.putLong("forcedFirstSeenMs", System.currentTimeMillis());
            }
        } else {
            // A minimum of 78 or below drops both keys, which returns forcedGate to NONE.
            edit.remove("forcedMinVc").remove("forcedFirstSeenMs");
        }

        edit.apply();
    }

    private static final Unit onUpdateChecked(SharedPreferences sharedPrefs,
                                              UpdateChecker updateChecker,
                                              Activity activity,
                                              Function1 onForcedChecked,
                                              UpdateChecker.UpdateInfo updateInfo,
                                              String systemLang) {

        // The flag is reset before the null check, so a failed fetch does not block the next
        // check.
        checking = false;
        if (updateInfo == null) return Unit.INSTANCE;

        // The feed is saved even when the version is not newer, so a lowered minimum still clears
        // the forced gate.
        INSTANCE.saveUpdateInfo(sharedPrefs, updateInfo);

        boolean isNewer = UpdateInfoParser.INSTANCE.isNewer(updateInfo, 78);
        // Уже скачанный и проверенный файл — сразу на установку.
        File readyFile = isNewer ? updateChecker.getVerifiedFile(updateInfo.getVersionCode(), updateInfo.getSize(),
                        updateInfo.getSha256()) : null;

        // The verified-file lookup above runs before posting, and only the prompt itself runs on
        // the UI thread.
        activity.runOnUiThread(() -> showUpdatePrompt(activity, isNewer, readyFile, updateInfo, onForcedChecked));

        return Unit.INSTANCE;
    }

    private static final void showUpdatePrompt(Activity activity,
                                               boolean isNewer,
                                               File readyFile,
                                               UpdateChecker.UpdateInfo updateInfo,
                                               Function1 onForcedChecked) {
        // For a closing activity nothing happens, and onForcedChecked is not called either.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        UpdateManager updateManager = UpdateManager.INSTANCE;
        // The gate is read after saveUpdateInfo, so it already reflects the minimum from this
        // reply.
        ForcedGate gate = updateManager.forcedGate(activity);

        if (isNewer) {
            if (readyFile != null) {
                // Only installing is held back by BLOCK; a download below starts whatever the
                // gate.
                if (gate != ForcedGate.BLOCK) { updateManager.handleDownloadedApk(activity, updateInfo.getVersionCode(), readyFile); }
            } else {
                // Автоскачивание не ждёт тапа.
                try {
                    ApkUpdateService.Companion.start(activity, updateInfo.getVersionCode(), updateInfo.getVersion(), updateInfo.getSize(), updateInfo.getSha256(), updateInfo.getDownloadUrl());
                } catch (Throwable ignored) {
                }
            }
        }

        // The gate is reported whether or not the version is newer, so the UI can lift or raise a
        // block.
        if (onForcedChecked != null) onForcedChecked.invoke(gate);
    }

    /**
     * Unlike onUpdateChecked, this saves the feed only when it is newer and leaves the checking
     * flag untouched.
     */
    private static final Unit onForcedCheck(Activity activity,
                                            Function0 onNoFeed,
                                            SharedPreferences sharedPrefs,
                                            UpdateChecker.UpdateInfo updateInfo,
                                            String systemLang) {
        // Сеть дала null (ошибка/пусто) — явная обратная связь вместо тихого ничего.
        if (updateInfo == null) {
            activity.runOnUiThread(() -> notifyNoFeed(onNoFeed));
            return Unit.INSTANCE;
        }

        // Не новее установленной — тихо.
        if (!UpdateInfoParser.INSTANCE.isNewer(updateInfo, 78)) return Unit.INSTANCE;

        INSTANCE.saveUpdateInfo(sharedPrefs, updateInfo);

        // The same download start as the automatic path, run on the UI thread.
        activity.runOnUiThread(() -> startDownloadOnUi(activity, updateInfo));

        return Unit.INSTANCE;
    }

    private static final void notifyNoFeed(Function0 onNoFeed) {
        onNoFeed.invoke();
    }

    private static final void startDownloadOnUi(Activity activity, UpdateChecker.UpdateInfo updateInfo) {
        try {
            ApkUpdateService.Companion.start(activity, updateInfo.getVersionCode(), updateInfo.getVersion(),
                            updateInfo.getSize(), updateInfo.getSha256(), updateInfo.getDownloadUrl());
        } catch (Throwable ignored) {
        }
    }

    /** Установка проверенного APK verifiedVc: stale-защита + установка только не в фоне. */
    public final void handleDownloadedApk(Context context, int verifiedVc, File apkFile) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(apkFile, "apkFile");

        // A missing file is dropped without queuing it.
        if (!apkFile.exists()) return;

        UpdateChecker checker = new UpdateChecker(context);
        // 78 is passed as currentVc. Install permission is queried again on every call, so a
        // permission granted later turns ASK into NOW.
        switch (decideAction(verifiedVc, 78, nowVc, background,
                         checker.canInstallPackages(), askVc)) {
            // nowVc is set before installApk, so a repeated call for this version is SKIP.
            case NOW:   nowVc = verifiedVc; checker.installApk(apkFile); break;
            // Only one pending pair is kept, and a later LATER replaces the earlier one.
            case LATER: pendingInstall = TuplesKt.to(verifiedVc, apkFile); break;  // в фоне — встанет при возврате
            case ASK:   askVc = verifiedVc; checker.installApk(apkFile); break;   // спросить и не спрашивать этот vc повторно в сессии
            case SKIP:  break;
            default: throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * NONE means no minimum above 78. WARN means a minimum is seen for under 24 h, or its
     * first-seen time is missing. BLOCK means it has been seen for 24 h or more.
     */
    public enum ForcedGate { NONE, WARN, BLOCK }
}
