/*
 * Wraps an activity's result code and data Intent into an ActivityResult without changing them; a
 * null Intent stays null.
 */
package app.permission;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ActivityResultParser extends ContractBase {
    public static final Companion Companion = new Companion(null);

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    /**
     * The Companion declares no members beyond its constructors.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
