/*
 * A pass-through activity opened from the install notification: it reads the apkPath extra, asks
 * UpdateChecker to install that file, and finishes at once without showing any UI.
 */
package com.veltanix.translator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.text.StringsKt;

public final class InstallUpdateActivity extends Activity {
    public static final Companion Companion = new Companion(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String apkPath;
        if (intent != null) {
            apkPath = intent.getStringExtra("apkPath");
        } else {
            apkPath = null;
        }
        // A missing, empty or whitespace-only path skips the install.
        if (apkPath != null && !StringsKt.isBlank(apkPath)) {
            new UpdateChecker(this).installApk(new File(apkPath));
        }
        // The activity finishes in every case, even when no install starts.
        finish();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
