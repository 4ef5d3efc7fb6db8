/*
 * Parses a permission-request result into a map from each permission name to whether it was
 * granted.
 */
package app.permission;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PermissionResultContract extends ContractBase {
    public static final Companion Companion = new Companion(null);

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        String[] stringArrayExtra;
        // -1 is Activity.RESULT_OK. Any other code, such as a cancelled request, yields an empty
        // map, as does a missing names or results extra.
        if (resultCode != -1) {
            return MapsKt.emptyMap();
        }
        if (intent == null || (stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")) == null) {
            return MapsKt.emptyMap();
        }
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (intArrayExtra == null) {
            return MapsKt.emptyMap();
        }
        ArrayList arrayList = new ArrayList(intArrayExtra.length);
        for (int grantResult : intArrayExtra) {
            // 0 is PackageManager.PERMISSION_GRANTED, so every other result, including -1 for
            // denied, maps to false.
            arrayList.add(Boolean.valueOf(grantResult == 0));
        }
        // zip pairs names and results by position and stops at the shorter list, and toMap keeps
        // the last entry for a repeated name. For example, names [CAMERA, RECORD_AUDIO] with
        // results [0, -1] give {CAMERA=true, RECORD_AUDIO=false}.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(stringArrayExtra), arrayList));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
