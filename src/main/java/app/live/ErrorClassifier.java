/*
 * Picks out the failed HTTP replies that end a batch upload for good, and collapses reason strings
 * into short categories.
 */
package app.live;


import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class ErrorClassifier {
    public static final ErrorClassifier INSTANCE = new ErrorClassifier();

    private ErrorClassifier() {
    }

    /**
     * Returns null in other cases; a body that is not JSON leaves err empty, so only 413 then
     * yields a reason. Example: 429 with error "quota_exceeded" and limit "100" gives
     * "quota_exceeded:100", or "quota_exceeded:?" without a limit.
     */
    public final String errorReason(int code, String body) {
        Intrinsics.checkNotNullParameter(body, "body");
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Throwable th) {
            json = null;
        }
        String err = json != null ? json.optString("error") : null;
        if (err == null) {
            err = "";
        }
        if (code == 429 && Intrinsics.areEqual(err, "quota_exceeded")) {
            String limit = json != null ? json.optString("limit") : null;
            String str = limit != null ? limit : "";
            return "quota_exceeded:" + (str.length() == 0 ? "?" : str);
        }
        if (code == 413 || (code == 400 && Intrinsics.areEqual(err, "audio_too_large"))) {
            return "audio_too_large:http_" + code;
        }
        return null;
    }

    public final String normalizeReason(String batchReason) {
        Intrinsics.checkNotNullParameter(batchReason, "batchReason");
        // Text before the first colon, or the whole string; "audio_too_large:http_413" gives
        // "audio_too_large", while "batch_http_404" gives "net_error".
        String prefix = StringsKt.substringBefore(batchReason, ':', batchReason);
        return (Intrinsics.areEqual(prefix, "quota_exceeded") || Intrinsics.areEqual(prefix, "audio_too_large")) ? prefix : "net_error";
    }
}
