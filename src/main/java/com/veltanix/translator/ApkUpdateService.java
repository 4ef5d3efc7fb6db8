/*
 * Runs an APK update download as a foreground service and reports how it ends. Companion.start
 * sends the download action with version code, name, size, SHA-256 and URL. onStartCommand checks
 * these values, shows an ongoing progress notification and hands the work to
 * UpdateChecker.downloadUpdate with three callbacks. Progress goes both to UpdateStateHolder and
 * to the notification. Success records the file in preferences and posts a tap-to-install
 * notification, and failure posts an error notification. The updating flag is shared between
 * onStartCommand and the callbacks: it keeps a second start from launching a parallel download,
 * and both final callbacks clear it before the service stops.
 */
package com.veltanix.translator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import app.core.ErrorCodes;
import app.core.StringRes;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import androidx.core.app.NotificationCompat;

public final class ApkUpdateService extends Service {
    public static final Companion Companion = new Companion(null);

    /**
     * Any intent whose action differs from this string is treated as a stray start and nothing is
     * downloaded.
     */
    private static final String ACTION_DOWNLOAD = "com.example.translator.action.UPDATE_DOWNLOAD";
    private static final String CHANNEL_ID = "translator_update";
    /**
     * One ID is used for the progress, install and error notifications, so each one replaces the
     * previous one in place.
     */
    private static final int NOTIFICATION_ID = 4100;

    private static final String EXTRA_VC = "vc";
    private static final String EXTRA_VER = "ver";
    private static final String EXTRA_SIZE = "size";
    private static final String EXTRA_SHA = "sha";
    private static final String EXTRA_URL = "url";

    /**
     * True from the moment a download is launched until its success or failure callback runs. It
     * is volatile so that a reset made on a callback thread, if the callbacks run off the main
     * thread, is seen by the next onStartCommand.
     */
    private volatile boolean updating = false;

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started-only service, so binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null or foreign intent stops the service only when it is idle. While a download runs,
        // such an intent is ignored so the running job keeps its foreground state.
        if (intent == null || !ACTION_DOWNLOAD.equals(intent.getAction())) {
            if (!updating) {
                finishService(false);
            }
            return START_NOT_STICKY;
        }

        // A download is already running; ignore the repeated start.
        if (updating) {
            return START_NOT_STICKY;
        }

        // Missing extras fall back to 0 or the empty string, so later code never sees null. A
        // missing version code becomes 0 and is rejected below.
        int versionCode = intent.getIntExtra(EXTRA_VC, 0);
        String versionName = intent.getStringExtra(EXTRA_VER);
        if (versionName == null) {
            versionName = "";
        }
        long fileSize = intent.getLongExtra(EXTRA_SIZE, 0);
        String sha256 = intent.getStringExtra(EXTRA_SHA);
        if (sha256 == null) {
            sha256 = "";
        }
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null) {
            url = "";
        }

        // A version code of 0 or less stops the service without starting a download or posting any
        // notification.
        if (versionCode <= 0) {
            finishService(false);
            return START_NOT_STICKY;
        }

        // The flag is set before the download starts, so any start arriving in the meantime takes
        // the early return above.
        updating = true;
        createChannel();
        // The first notification is indeterminate at 0 until the first progress callback supplies
        // a percentage.
        startForeground(NOTIFICATION_ID, buildProgressNotification(0, true));
        UpdateStateHolder.INSTANCE.publish(new UpdateStateHolder.UpdateState.Downloading(0));

        // These copies are needed because lambdas can only capture effectively final locals, and
        // versionName and sha256 were reassigned above.
        String finalVersionName = versionName;
        String finalSha256 = sha256;
        new UpdateChecker(this)
                .downloadUpdate(versionCode, url,
                        progress -> reportProgress(progress),
                        file -> handleDownloaded(versionCode, finalVersionName, fileSize, finalSha256, file),
                        error -> handleFailure(error),
                        fileSize,
                        sha256);
        // Not sticky: if the process is killed mid-download, the system does not recreate the
        // service to resume it.
        return START_NOT_STICKY;
    }

    /**
     * Each progress value is a percentage of 100 and replaces both the published state and the
     * notification; for 42 the bar shows 42 of 100. The method returns Unit so it fits the Kotlin
     * function type of the callback.
     */
    private Unit reportProgress(int progress) {
        UpdateStateHolder.INSTANCE.publish(new UpdateStateHolder.UpdateState.Downloading(progress));
        postNotification(buildProgressNotification(progress, false));
        return Unit.INSTANCE;
    }

    /**
     * Order matters here. The file is recorded before Done is published and the notification is
     * posted, and updating is cleared before the service stops, so a new start after this point
     * can begin a fresh download.
     */
    private Unit handleDownloaded(int versionCode, String versionName, long fileSize, String sha256, File file) {
        savePendingApk(versionCode, versionName, fileSize, sha256, file);
        UpdateStateHolder.INSTANCE.publish(new UpdateStateHolder.UpdateState.Done(versionCode));
        showInstallNotification(file);
        updating = false;
        finishService(true);
        return Unit.INSTANCE;
    }

    /**
     * Mirrors handleDownloaded: it publishes Failed with the raw error string, posts a message
     * derived from that string, and stops while keeping the notification.
     */
    private Unit handleFailure(String error) {
        UpdateStateHolder.INSTANCE.publish(new UpdateStateHolder.UpdateState.Failed(error));
        showErrorNotification(error);
        updating = false;
        finishService(true);
        return Unit.INSTANCE;
    }

    /**
     * Records the APK under the pendingApk* keys in the "veltanix_translator" preferences, the same
     * file MainActivity and Settings read.
     */
    private void savePendingApk(int versionCode, String versionName, long fileSize, String sha256, File file) {
        // Failures are ignored.
        try {
            // apply() writes in the background. The stored absolute path is the same one the
            // install notification passes on.
            getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("pendingApkVersionCode", versionCode)
                    .putString("pendingApkVersion", versionName)
                    .putLong("pendingApkSize", fileSize)
                    .putString("pendingApkSha", sha256)
                    .putString("pendingApkPath", file.getAbsolutePath())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    // Detaching keeps the final install or error notification visible after the service stops.
    private void finishService(boolean keepNotification) {
        try {
            // Any failure here is swallowed so that stopSelf still runs.
            stopForeground(keepNotification ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        stopSelf();
    }

    private Notification buildProgressNotification(int progress, boolean indeterminate) {
        // The maximum is fixed at 100, so progress is read as a percentage. Ongoing keeps the user
        // from swiping the notification away during the download.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(StringRes.updateTitle))
                .setContentText(getString(StringRes.updateProgress, Integer.valueOf(progress)))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setProgress(100, progress, indeterminate)
                .build();
    }

    private void createChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Low importance keeps the notification silent. Creating a channel that already exists
        // with this ID does not reset the user's settings for it.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, getString(StringRes.updateChannelName), NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);
    }

    private void postNotification(Notification notification) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.notify(NOTIFICATION_ID, notification);
    }

    private void showInstallNotification(File file) {
        // The notification opens InstallUpdateActivity with the APK path rather than starting the
        // install directly.
        Intent installActivity = new Intent(this, InstallUpdateActivity.class);
        installActivity.putExtra("apkPath", file.getAbsolutePath());
        // NEW_TASK is needed to start an activity from a service context.
        installActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification reuses the same
        // PendingIntent and replaces its apkPath extra. FLAG_IMMUTABLE is required on recent
        // Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, installActivity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(StringRes.updateTitle))
                .setContentText(getString(StringRes.updateReady))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        postNotification(notification);
    }

    private void showErrorNotification(String error) {
        // The error string is mapped to a message resource, and that text fills the updateFailed
        // format.
        int resId = ErrorCodes.instance.errorMessageRes(error);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(StringRes.updateTitle))
                .setContentText(getString(StringRes.updateFailed, getString(resId)))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setOngoing(false)
                .setAutoCancel(true)
                .build();
        postNotification(notification);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds the only intent that onStartCommand acts on.
         */
        public final void start(Context context, int versionCode, String version,
                                long size, String sha, String url) {
            // This uses startForegroundService, which requires onStartCommand to call
            // startForeground promptly on the download path.
            Intent downloadIntent = new Intent(context, ApkUpdateService.class);
            downloadIntent.setAction(ACTION_DOWNLOAD);
            downloadIntent.putExtra(EXTRA_VC, versionCode);
            downloadIntent.putExtra(EXTRA_VER, version);
            downloadIntent.putExtra(EXTRA_SIZE, size);
            downloadIntent.putExtra(EXTRA_SHA, sha);
            downloadIntent.putExtra(EXTRA_URL, url);
            ContextCompat.startForegroundService(context, downloadIntent);
        }

        private Companion() {}
    }
}
