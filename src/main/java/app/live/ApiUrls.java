/*
 * Builds the query URLs for a live audio socket, a text-only live socket and a batch upload
 * endpoint, and interprets server data: translation JSON, numeric close codes with reasons, and
 * speed codes. The object keeps no state and is reached through INSTANCE. Values are
 * percent-encoded by encodeQuery, except codec, which is inserted as given. The two language
 * arguments are always joined as "pairA,pairB" before encoding, so the comma is escaped as well.
 */
package app.live;

import kotlin.TuplesKt;
import kotlin.Triple;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class ApiUrls {
    public static final ApiUrls INSTANCE = new ApiUrls();

    /**
     * Speed levels read from a server speed code; UNKNOWN covers null and any unmatched code.
     */
    public enum Speed {
        ECONOM,
        PREMIUM,
        FALLBACK,
        UNKNOWN;

        private static final EnumEntries LOOKUP = EnumEntriesKt.enumEntries(values());
    }

    private ApiUrls() {
    }

    public final String liveUrl(String token, String codec, String pairA, String pairB, String speed, String anon, String ver) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(codec, "codec");
        Intrinsics.checkNotNullParameter(pairA, "pairA");
        Intrinsics.checkNotNullParameter(pairB, "pairB");
        Intrinsics.checkNotNullParameter(speed, "speed");
        Intrinsics.checkNotNullParameter(anon, "anon");
        Intrinsics.checkNotNullParameter(ver, "ver");
        return "wss://stream-relay.example/v2/live?token=" + encodeQuery(token) + "&rate=16000&codec=" + codec + "&pair=" + encodeQuery(pairA + "," + pairB) + "&speed=" + encodeQuery(speed) + "&anon=" + encodeQuery(anon) + "&client=sample-app&ver=" + encodeQuery(ver);
    }

    public final String liveUrlWithText(String token, String pairA, String pairB, String anon, String ver) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(pairA, "pairA");
        Intrinsics.checkNotNullParameter(pairB, "pairB");
        Intrinsics.checkNotNullParameter(anon, "anon");
        Intrinsics.checkNotNullParameter(ver, "ver");
        // Same route as liveUrl, but text=1 replaces the rate, codec and speed parameters.
        return "wss://stream-relay.example/v2/live?token=" + encodeQuery(token) + "&text=1&pair=" + encodeQuery(pairA + "," + pairB) + "&anon=" + encodeQuery(anon) + "&client=sample-app&ver=" + encodeQuery(ver);
    }

    public final String buildBatchUrl(String token, String pairA, String pairB, String translate, String speed, String anon, String ver) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(pairA, "pairA");
        Intrinsics.checkNotNullParameter(pairB, "pairB");
        Intrinsics.checkNotNullParameter(speed, "speed");
        Intrinsics.checkNotNullParameter(anon, "anon");
        Intrinsics.checkNotNullParameter(ver, "ver");
        // A non-null translate replaces the pair parameter, so pairA and pairB are then ignored.
        // Speed is sent only when it equals "econom" exactly; any other value adds nothing.
        return "https://speech-upload.example/v2/transcribe?token=" + encodeQuery(token) + "&" + (translate != null ? "translate=" + encodeQuery(translate) : "pair=" + encodeQuery(pairA + "," + pairB)) + (Intrinsics.areEqual(speed, "econom") ? "&speed=econom" : "") + "&anon=" + encodeQuery(anon) + "&client=sample-app&ver=" + encodeQuery(ver);
    }

    public final String healthUrl() {
        // The wss scheme becomes https and everything from "/v2/live" onward is dropped before
        // "/health" is appended. If that path were absent, the whole string would be kept.
        String httpsUrl = StringsKt.replace("wss://stream-relay.example/v2/live", "wss://", "https://", false);
        return StringsKt.substringBefore(httpsUrl, "/v2/live", httpsUrl) + "/health";
    }

    /**
     * Returns (text, sourceLang, list of (lang, translation) pairs); missing string fields come
     * back as empty strings from optString.
     */
    public final Triple parseTranslation(JSONObject o) throws JSONException {
        Intrinsics.checkNotNullParameter(o, "o");
        String textField = o.optString("text");
        String sourceLang = o.optString("sourceLang");
        ArrayList translations = new ArrayList();
        JSONArray translationsArr = o.optJSONArray("translations");
        // A translations array takes precedence even when it is empty; the single translation and
        // targetLang fields are read only when the array is absent.
        if (translationsArr != null) {
            int iLength = translationsArr.length();
            for (int i = 0; i < iLength; i++) {
                JSONObject obj = translationsArr.getJSONObject(i);
                String value = obj.optString("text");
                Intrinsics.checkNotNull(value);
                // Entries with empty text are skipped, so the list can be shorter than the array.
                if (value.length() > 0) {
                    translations.add(TuplesKt.to(obj.optString("lang"), value));
                }
            }
        } else {
            String text = o.optString("translation");
            Intrinsics.checkNotNull(text);
            if (text.length() > 0) {
                translations.add(TuplesKt.to(o.optString("targetLang"), text));
            }
        }
        return new Triple(textField, sourceLang, translations);
    }

    public final String errorReasonForCode(int code, String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        // A listed code yields its fixed reason only when the server sent an empty reason;
        // otherwise the given reason passes through. Example: (4403, "") gives "quota_exceeded",
        // (4403, "over") gives "over", and an unlisted code gives null.
        if (code != 4429) {
            switch (code) {
                case 4401:
                    return reason.length() == 0 ? "unauthorized" : reason;
                case 4402:
                    return reason.length() == 0 ? "token_invalid" : reason;
                case 4403:
                    return reason.length() == 0 ? "quota_exceeded" : reason;
                case 4404:
                    return reason.length() == 0 ? "unknown_route" : reason;
                default:
                    return null;
            }
        }
        return reason.length() == 0 ? "rate_limited" : reason;
    }

    /**
     * fresh is invoked only when current is null or StringsKt.isBlank(current) holds.
     */
    public final String valueOrFresh(String current, Function0 fresh) {
        Intrinsics.checkNotNullParameter(fresh, "fresh");
        if (current == null) {
            return (String) fresh.invoke();
        }
        // A non-blank value is returned untrimmed, e.g. " id " comes back as " id ".
        String str = StringsKt.isBlank(current) ? null : current;
        return str == null ? (String) fresh.invoke() : str;
    }

    private final String encodeQuery(String s) {
        try {
            // Form encoding turns spaces into "+" and reserved characters such as "," and "&" into
            // percent escapes, so a value cannot split the query.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final Speed resolveSpeed(boolean premium, String speedCode) {
        if (!premium) {
            return null;
        }
        // Non-premium callers get null, and so do premium callers whose code parses to PREMIUM.
        // Example: (true, "econom") gives ECONOM, (true, "fast") gives null, and (true, null)
        // gives UNKNOWN.
        return parseSpeed(speedCode) != Speed.PREMIUM ? parseSpeed(speedCode) : null;
    }

    public final Speed parseSpeed(String speedCode) {
        if (speedCode != null) {
            // Matches only the exact lowercase codes; the equals check in each case rejects other
            // strings with the same hash. Note that "fast" maps to PREMIUM.
            switch (speedCode.hashCode()) {
                case -1308578405:
                    if (speedCode.equals("econom")) {
                        return Speed.ECONOM;
                    }
                    break;
                case 3135580:
                    if (speedCode.equals("fast")) {
                        return Speed.PREMIUM;
                    }
                    break;
                case 761243362:
                    if (speedCode.equals("fallback")) {
                        return Speed.FALLBACK;
                    }
                    break;
            }
        }
        return Speed.UNKNOWN;
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, because the cast to the
     * type variable is erased. The return type only lets callers write "throw rethrow(th)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
