/*
 * Tests the app update flow, with ReplacementServer serving an update feed and the APK at
 * stubs/server/sample.apk. setUp publishes Idle to the shared UpdateStateHolder so state from an
 * earlier test cannot leak in. One test goes from Settings through checking and downloading via
 * ApkUpdateService to the install intent. Another starts the service with a hash under test and
 * checks the failure notification and cleanup. The third checks that a forced minimum version
 * first warns and, after 24 hours, blocks.
 */
package com.veltanix.translator;

import static com.veltanix.translator.AccountSettingsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import app.core.IconRes;
import app.core.StringRes;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ReplacementServer;

/** App updates with the replacement server's feed and APK. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Its length is used as the expected download size when starting or verifying a download.
     */
    private static final File APK = new File("stubs/server/sample.apk");
    private ReplacementServer server;
    private Application app;

    @Before
    public void setUp() {
        server = ReplacementServer.start();
        app = RuntimeEnvironment.getApplication();
        UpdateStateHolder.INSTANCE.publish(UpdateStateHolder.UpdateState.Idle.INSTANCE);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void settingsOffersNewerVersionDownloadsVerifiedApkAndSendsInstallIntent() throws Exception {
        // The feed offers version code 80, named 1.70.
        server.setUpdate(80, "1.70", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Other activities may start first, so started intents are skipped until one targets
        // SettingsActivity.
        main.get().findViewById(IconRes.copyButton).performClick();
        Intent next;
        do {
            next = shadowOf(main.get()).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(SettingsActivity.class.getName()));
        // Main is paused, as it would be under Settings, before Settings is built.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();

        // The first action-button click checks the feed; the hint then shows the new version and
        // its notes.
        settings.findViewById(IconRes.actionButton).performClick();
        waitUntil(() -> text(settings, IconRes.hintView).startsWith("Version 1.70 is available"));
        assertEquals("Version 1.70 is available\nFixes and improvements.", text(settings, IconRes.hintView));

        // The second click starts the download. It first requests the notification permission.
        settings.findViewById(IconRes.actionButton).performClick();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // More than one service may have been started, so the loop keeps the last one.
        Intent service = shadowOf(app).getNextStartedService();
        while (shadowOf(app).peekNextStartedService() != null) service = shadowOf(app).getNextStartedService();
        assertEquals(ApkUpdateService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the test creates it and
        // delivers start command flags 0 and start id 1.
        Robolectric.buildService(ApkUpdateService.class, service).create().startCommand(0, 1);

        // Waits until Settings starts an ACTION_VIEW intent, which is the install request.
        waitUntil(() -> {
            Intent started = shadowOf(settings).peekNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction());
        });
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's FileProvider under updates/, named by its version
        // code.
        assertEquals("content://com.veltanix.translator.fileprovider/updates/translator-80.apk", install.getData().toString());
        // The hint switches to the ready text once the install intent is sent.
        assertEquals(settings.getString(StringRes.readyHint), text(settings, IconRes.hintView));
        String sha = app.getSharedPreferences("veltanix_translator", 0).getString("pendingApkSha", "");
        // The hash saved as pendingApkSha, with code 80 and the APK length, must yield a verified
        // file.
        assertNotNull(new UpdateChecker(app).getVerifiedFile(80, APK.length(), sha));
    }

    @Test
    public void wrongSha256EndsInCorruptErrorWithItsMessage() throws Exception {
        server.setUpdate(80, "1.70", 0);
        List<UpdateStateHolder.UpdateState> states = new ArrayList<>();
        // Records every state the holder publishes during the download.
        UpdateStateHolder.INSTANCE.setListener(s -> {
            states.add(s);
            return Unit.INSTANCE;
        });
        // Starts the service directly, bypassing Settings, with the APK's real length and the hash
        // under test.
        ApkUpdateService.Companion.start(app, 80, "1.70", APK.length(), "00".repeat(32),
                "https://downloads.example/translator/translator-80.apk");
        Robolectric.buildService(ApkUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // Notification 4100 is polled until its text shows the damaged-file failure.
        waitUntil(() -> "Download failed: The downloaded file is damaged".equals(String.valueOf(
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4100).extras.getCharSequence(Notification.EXTRA_TEXT))));
        // The Failed("corrupt") state is published and the downloaded file for version 80 no
        // longer exists.
        assertTrue(states.contains(new UpdateStateHolder.UpdateState.Failed("corrupt")));
        assertFalse(new UpdateChecker(app).updateFileFor(80).exists());
    }

    @Test
    public void forcedMinimumWarnsOnceThenAfter24hBlocksAndKeepsTheMicOff() throws Exception {
        // This time the feed also names 80 as the forced minimum.
        server.setUpdate(80, "1.70", 80);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // On first start a warning dialog appears, and the user can cancel it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && message(ShadowDialog.getLatestDialog()).equals(app.getString(StringRes.updateWarnMessage)));
        Dialog warn = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warn).isCancelable());
        warn.dismiss();

        // 24 h pass: the first sight of the minimum moves 25 h back.
        SharedPreferences prefs = app.getSharedPreferences("veltanix_translator", 0);
        // Moving forcedFirstSeenMs 25 hours back stands in for a day passing. apply updates the
        // in-memory preferences at once, so the resume below already sees the new value.
        prefs.edit().putLong("forcedFirstSeenMs", prefs.getLong("forcedFirstSeenMs", 0) - Duration.ofHours(25).toMillis()).apply();
        // On resume the check runs again, and this time the dialog blocks and cannot be cancelled.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog block = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(StringRes.updateBlockMessage), message(block));
        assertFalse(shadowOf(block).isCancelable());

        block.dismiss();
        // After dismissal, pressing this button shows the block dialog again and no permission is
        // ever requested.
        main.get().findViewById(IconRes.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(StringRes.updateBlockMessage), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(main.get()).getLastRequestedPermission());
    }
}
