package app.live;

import d2.i_2;
import d2.j_2;

import org.json.JSONObject;

import s2.k_2;

import y2.n_2;

public final class ErrorClassifier {
    public static final ErrorClassifier INSTANCE = new ErrorClassifier();

    private ErrorClassifier() {
    }

    /**
     * Non-null only for quota and oversize errors, which end a batch run without retry. A body
     * that fails to parse is caught and leaves the error field empty.
     */
    public final String errorReason(int code, String body) {
        k_2.e(body, "body");
        Object parsed = null;
        Object root = null;
        try {
            i_2.a_2 companion = i_2.d;
            parsed = i_2.b(new JSONObject(body));
        } catch (Throwable th) {
            i_2.a_2 companion2 = i_2.d;
            parsed = i_2.b(j_2.a(th));
        }
        if (!i_2.f(parsed)) {
            root = parsed;
        }
        JSONObject jSON = (JSONObject) root;
        String err = jSON != null ? jSON.optString("error") : null;
        if (err == null) {
            err = "";
        }
        if (code == 429 && k_2.a(err, "quota_exceeded")) {
            String limit = jSON != null ? jSON.optString("limit") : null;
            String str = limit != null ? limit : "";
            // Example: 429 with error quota_exceeded and limit 60 gives quota_exceeded:60. A
            // missing or empty limit gives quota_exceeded:?.
            return "quota_exceeded:" + (str.length() == 0 ? "?" : str);
        }
        // 413 counts whatever the body says; 400 counts only with error audio_too_large.
        if (code == 413 || (code == 400 && k_2.a(err, "audio_too_large"))) {
            return "audio_too_large:http_" + code;
        }
        return null;
    }

    public final String normalizeReason(String batchReason) {
        k_2.e(batchReason, "batchReason");
        // Only these two reason kinds survive; every other reason becomes net_error.
        String prefix = n_2.x0(batchReason, ':', (String) null, 2, (Object) null);
        return (k_2.a(prefix, "quota_exceeded") || k_2.a(prefix, "audio_too_large")) ? prefix : "net_error";
    }
}
