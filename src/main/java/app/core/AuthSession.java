/*
 * Keeps an account's sign-in state in SharedPreferences and talks to the pairing and token-refresh
 * endpoints through one shared OkHttpClient. pairDevice turns a pasted code into tokens.
 * saveTokens writes whatever fields a response carries, and clearTokens with clearQuotaCache wipes
 * account data. isAccessValid, getAccessToken and the other getters read those same keys, with
 * expiry kept as epoch seconds under accessExpiry. refreshAccessToken reads the same keys to
 * decide whether a call is needed, and on a 401 it clears them all.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.Build;

import app.live.DnsResolver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthSession {
    /**
     * Used as the content type of both POST bodies this class sends.
     */
    private static final MediaType jsonMediaType = MediaType.get("application/json");
    public static final AuthSession INSTANCE = new AuthSession();
    private static final OkHttpClient client;

    static {
        // The 15 second limit covers the whole call: DNS lookup through DnsResolver, connect,
        // write and read.
        OkHttpClient built = new OkHttpClient.Builder()
                .callTimeout(15L, TimeUnit.SECONDS)
                .dns(DnsResolver.INSTANCE)
                .build();
        client = built;
    }

    private AuthSession() {
    }

    /**
     * Only the cached quota keys go here; token and account keys stay. Note that "tier" here is a
     * different key from "accountTier".
     */
    private final void clearQuotaCache(SharedPreferences prefs) {
        prefs.edit().remove("quotaUsedMin").remove("quotaLimitMin").remove("premiumMin").remove("tier").remove("bucket").apply();
    }

    /**
     * A blank field (StringsKt.isBlank), or an expires_in of zero or less, leaves the stored value
     * unchanged. A refresh response can therefore omit refresh_token and keep the old one.
     */
    private final void saveTokens(SharedPreferences prefs, JSONObject json) {
        Object expiresValue;
        Object emailValue;
        Object tierValue;

        // Every present field goes into this one editor and is committed together by apply at the
        // end.
        SharedPreferences.Editor edit = prefs.edit();
        String accessToken = json.optString("access_token");
        Intrinsics.checkNotNull(accessToken);
        if (StringsKt.isBlank(accessToken)) {
            accessToken = null;
        }
        if (accessToken != null) {
            edit.putString("accessToken", accessToken);
        }
        String refreshToken = json.optString("refresh_token");
        Intrinsics.checkNotNull(refreshToken);
        if (StringsKt.isBlank(refreshToken)) {
            refreshToken = null;
        }
        if (refreshToken != null) {
            edit.putString("refreshToken", refreshToken);
        }
        long expiresIn = json.optLong("expires_in", 0L);
        if (expiresIn > 0) {
            expiresValue = Long.valueOf(expiresIn);
        } else {
            expiresValue = null;
        }
        if (expiresValue != null) {
            // Expiry is stored as an absolute epoch second. With the clock at 1000 s and
            // expires_in 3600, accessExpiry becomes 4600.
            long seconds = ((Number) expiresValue).longValue();
            edit.putLong("accessExpiry", (System.currentTimeMillis() / 1000) + seconds);
        }
        String email = json.optString("email");
        Intrinsics.checkNotNull(email);
        if (StringsKt.isBlank(email)) {
            emailValue = null;
        } else {
            emailValue = email;
        }
        if (emailValue != null) {
            edit.putString("accountEmail", (String) emailValue);
        }
        String tier = json.optString("tier");
        Intrinsics.checkNotNull(tier);
        if (StringsKt.isBlank(tier)) {
            tierValue = null;
        } else {
            tierValue = tier;
        }
        if (tierValue != null) {
            edit.putString("accountTier", (String) tierValue);
        }
        edit.apply();
    }

    public final boolean isAccessValid(SharedPreferences p) {
        Intrinsics.checkNotNullParameter(p, "p");
        // A blank token counts as signed out, whatever expiry is stored.
        if (StringsKt.isBlank(getAccessToken(p))) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        // Any positive time left is enough, even one second. A missing accessExpiry reads as 0 and
        // so fails.
        return p.getLong("accessExpiry", 0L) - now > 0;
    }

    public final String getAccessToken(SharedPreferences p) {
        Intrinsics.checkNotNullParameter(p, "p");
        // A missing key yields "", so callers never receive null.
        String string = p.getString("accessToken", "");
        return string == null ? "" : string;
    }

    public final boolean hasRefreshToken(SharedPreferences p) {
        Intrinsics.checkNotNullParameter(p, "p");
        String string = p.getString("refreshToken", "");
        if (string == null) {
            string = "";
        }
        // True only for a non-blank stored refresh token.
        return !StringsKt.isBlank(string);
    }

    public final void clearTokens(SharedPreferences p) {
        Intrinsics.checkNotNullParameter(p, "p");
        p.edit().remove("accessToken").remove("refreshToken").remove("accessExpiry").remove("accountEmail").remove("accountTier").apply();
        // Also drops the cached quota keys, so no account data outlives sign-out.
        clearQuotaCache(p);
    }

    public final String getAccountEmail(SharedPreferences p) {
        Intrinsics.checkNotNullParameter(p, "p");
        String string = p.getString("accountEmail", "");
        return string == null ? "" : string;
    }

    /**
     * Accepts either a bare code or any text containing code=..., taking the first match up to the
     * next & or whitespace. For example, "?code=ab12&state=z" gives "ab12", plain "ab12" comes
     * back trimmed as it is, and blank input gives "".
     */
    public final String extractCode(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        String trimmed = StringsKt.trim(input).toString();
        MatchResult match = new Regex("code=([^&\\s]+)").find(trimmed, 0);
        if (match != null) {
            List groups = match.getGroupValues();
            if (groups != null) {
                String code = (String) groups.get(1);
                if (code != null) {
                    String trimmedCode = StringsKt.trim(code).toString();
                    if (trimmedCode != null) {
                        return trimmedCode;
                    }
                }
            }
        }
        return trimmed;
    }

    /**
     * Maps a failure to a string resource id. Any IOException, timeouts included, gives
     * networkUnavailable, and anything else gives genericError.
     */
    public final int classifyError(Throwable t) {
        Intrinsics.checkNotNullParameter(t, "t");
        if (t instanceof IOException) {
            return StringRes.networkUnavailable;
        }
        return StringRes.genericError;
    }

    /**
     * Blocks on the network, so it must be called off the main thread. It returns the account
     * email stored after saving, which is "" when the response had none and nothing was stored
     * before.
     */
    public final String pairDevice(SharedPreferences p, String deviceId, String codeInput) throws JSONException, IOException {
        Object bodyText;

        Intrinsics.checkNotNullParameter(p, "p");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(codeInput, "codeInput");
        String code = extractCode(codeInput);
        // Whitespace-only input is trimmed to empty by extractCode and fails here, before any
        // request is made.
        if (code.length() <= 0) {
            throw new IllegalArgumentException("empty_code");
        }
        RequestBody.Companion bodyFactory = RequestBody.Companion;
        JSONObject payload = new JSONObject().put("code", code).put("device_id", deviceId);
        String model = Build.MODEL;
        // Build.MODEL is sent as the device name, with "Phone" when it is null.
        if (model == null) {
            model = "Phone";
        }
        String payloadText = payload.put("name", model).toString();
        Intrinsics.checkNotNullExpressionValue(payloadText, "toString(...)");
        Request request = new Request.Builder().url("https://api.example/api/pair").post(bodyFactory.create(payloadText, jsonMediaType)).build();
        // Waits for the response or for the call timeout. An IOException goes straight to the
        // caller, because the response does not exist yet.
        Response response = client.newCall(request).execute();
        String accountEmail;
        try {
            okhttp3.ResponseBody responseBody = response.body();
            if (responseBody != null) {
                bodyText = responseBody.string();
            } else {
                bodyText = null;
            }
            if (bodyText == null) {
                bodyText = "";
            }
            // Tokens are saved only when isSuccessful() is true. Otherwise the body is discarded and the
            // message carries code() after pair_failed_. A body that is not JSON throws
            // JSONException.
            if (!response.isSuccessful()) {
                throw new IllegalStateException(("pair_failed_" + response.code()).toString());
            }
            INSTANCE.saveTokens(p, new JSONObject((String) bodyText));
            // The cached quota is cleared after the new tokens are written.
            INSTANCE.clearQuotaCache(p);
            accountEmail = INSTANCE.getAccountEmail(p);
        } catch (Throwable th) {
            CloseableKt.closeFinally(response, th);
            throw th;
        }
        CloseableKt.closeFinally(response, null);
        return accountEmail;
    }

    /**
     * Does nothing without a stored refresh token. Without force, it refreshes only when the
     * access token is blank or has an hour or less left: 1800 s left triggers a refresh, while
     * 7200 s left returns early.
     */
    public final void refreshAccessToken(SharedPreferences p, String deviceId, boolean force) {
        try {
            Intrinsics.checkNotNullParameter(p, "p");
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            String refreshToken = p.getString("refreshToken", "");
            if (refreshToken == null) {
                refreshToken = "";
            }
            if (StringsKt.isBlank(refreshToken)) {
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            // The 3600 s margin is stricter than the zero margin in isAccessValid, so a refresh
            // happens while the old token still works.
            boolean stillValid = !StringsKt.isBlank(getAccessToken(p)) && p.getLong("accessExpiry", 0L) - now > 3600L;
            if (!force && stillValid) {
                return;
            }
            RequestBody.Companion bodyFactory = RequestBody.Companion;
            // The payload is built outside the inner try, so a JSONException here is not
            // swallowed; it leaves through the outer catch.
            String payloadText = new JSONObject().put("refresh_token", refreshToken).put("device_id", deviceId).toString();
            Intrinsics.checkNotNullExpressionValue(payloadText, "toString(...)");
            Request request = new Request.Builder().url("https://api.example/api/token/refresh").post(bodyFactory.create(payloadText, jsonMediaType)).build();
            try {
                Response response = client.newCall(request).execute();
                try {
                    okhttp3.ResponseBody responseBody = response.body();
                    String bodyText = responseBody != null ? responseBody.string() : null;
                    if (bodyText == null) {
                        bodyText = "";
                    }
                    if (response.isSuccessful()) {
                        INSTANCE.saveTokens(p, new JSONObject(bodyText));
                    } else if (response.code() == 401) {
                        INSTANCE.clearTokens(p);
                    }
                    Unit unit = Unit.INSTANCE;
                } catch (Throwable th) {
                    CloseableKt.closeFinally(response, th);
                    throw th;
                }
                CloseableKt.closeFinally(response, null);
            } catch (Throwable ignored) {
                // Network and parse failures leave the stored tokens untouched.
            }
        } catch (Throwable t) {
            // Failures outside the inner try, such as a null argument check, reach the caller
            // unchanged.
            throw sneakyThrow(t);
        }
    }

    public final String getAccountTier(SharedPreferences p) {
        Intrinsics.checkNotNullParameter(p, "p");
        String string = p.getString("accountTier", "");
        return string == null ? "" : string;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave a method that does not declare it. The
        // RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
