/*
 * UI-level tests of pairing, account display, sign-out, token refresh and speed choice. They run
 * MainActivity and SettingsActivity under Robolectric against ReplacementServer. State is checked
 * through the app's "veltanix_translator" SharedPreferences. Background network work is awaited
 * with waitUntil, and dialogs are confirmed through the latest shown AlertDialog. The static
 * helpers are also imported by other tests in this package.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import app.core.IconRes;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ReplacementServer;

/** Pairing and Settings (account, speed) with the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private ReplacementServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = ReplacementServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("veltanix_translator", 0);
    }

    /**
     * Runs up to 200 rounds of draining the main looper and sleeping 50 ms, about ten seconds,
     * stopping early once the condition holds. It then drains once more so work posted during the
     * last sleep runs before the final assertion.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * The looper is drained after the click so work the click handler posts runs before the caller
     * checks state.
     */
    static void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings as a user opens it: the main screen's settings button. */
    static SettingsActivity openSettings(MainActivity main) {
        // Other activities may be started before Settings, so started intents are consumed until
        // one targets SettingsActivity. If none does, next becomes null and the loop throws
        // NullPointerException.
        main.findViewById(IconRes.copyButton).performClick();
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(SettingsActivity.class.getName()));
        // Settings is built from the very intent main started, so it receives whatever extras main
        // put there.
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    private String label(Activity settings) {
        return ((TextView) settings.findViewById(IconRes.label)).getText().toString();
    }

    @Test
    public void pairLinkThenConnectStoresTokensShowsEmailAndSignOutClearsThem() throws Exception {
        // The server issues a code bound to an email and plan. The deep link carries it into
        // MainActivity, and clickPositive confirms the pairing dialog.
        String code = server.issuePairingCode("ann@mail.example", "premium");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dimmitr://pair?code=" + code));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        clickPositive();
        // Pairing is finished only once a refresh token with the server's rt_ prefix is stored;
        // the access token is then checked for at_.
        waitUntil(() -> prefs.getString("refreshToken", "").startsWith("rt_"));
        assertTrue(prefs.getString("accessToken", "").startsWith("at_"));

        SettingsActivity settings = openSettings(main);
        // The account label shows the paired email and the plan written as "Premium".
        assertTrue(label(settings), label(settings).contains("ann@mail.example"));
        assertTrue(label(settings), label(settings).contains("Premium"));

        // The primary button then confirmation signs out: both tokens are removed and the label
        // falls back to the not-signed-in text.
        settings.findViewById(IconRes.settingsPrimaryButton).performClick();
        clickPositive();
        assertFalse(prefs.contains("accessToken"));
        assertFalse(prefs.contains("refreshToken"));
        assertEquals(settings.getString(R.string.notSignedIn), label(settings));
    }

    @Test
    public void refusedRefreshOnResumeClearsTokens() throws Exception {
        // The access token's expiry is set a minute ahead. Even so, starting MainActivity ends
        // with the refresh token, access token and email all removed.
        prefs.edit().putString("accessToken", "at_old").putString("refreshToken", "rt_revoked")
                .putLong("accessExpiry", System.currentTimeMillis() / 1000 + 60).putString("accountEmail", "ann@mail.example").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> !prefs.contains("refreshToken"));
        assertFalse(prefs.contains("accessToken"));
        assertFalse(prefs.contains("accountEmail"));
    }

    @Test
    public void fastSpeedInSettingsIsWhatTheNextLiveSessionAsksFor() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The SessionHolder is scoped to main, so a speed chosen in Settings is visible through
        // this same instance.
        MainActivity.SessionHolder holder = new ViewModelProvider(main).get(MainActivity.SessionHolder.class);
        assertEquals("econom", holder.getPorts().getSpeedMode());

        SettingsActivity settings = openSettings(main);
        ((RadioButton) settings.findViewById(IconRes.optionTwo)).performClick();
        assertEquals("fast", holder.getPorts().getSpeedMode());
    }
}
