package app.core;

import android.content.SharedPreferences;
import android.os.Build;

import app.live.DnsResolver;

import b3.a0_2;
import b3.b0_2;
import b3.d0_2;
import b3.e0_2;
import b3.f0_2;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import p2.b_2;

import s2.k_2;

import y2.i_2;
import y2.l_2;
import y2.n_2;

/**
 * Stateless singleton; every token and account value lives in the SharedPreferences the caller
 * passes in.
 */
public final class AuthSession {
    private static final a0_2 jsonMediaType = a0_2.e.a("application/json");
    public static final AuthSession instance = new AuthSession();
    private static final b0_2 client;

    static {
        b0_2 built = new b0_2.a_2()
                .b(15L, TimeUnit.SECONDS)
                .d(DnsResolver.INSTANCE)
                .a();
        client = built;
    }

    private AuthSession() {
    }

    private final void clearLegacyKeys(SharedPreferences prefs) {
        prefs.edit().remove("quotaUsedMin").remove("quotaLimitMin").remove("premiumMin").remove("tier").remove("bucket").apply();
    }

    /**
     * A field rejected by n_2.T, or an expires_in of zero or less, leaves the stored value
     * unchanged. A refresh response can therefore omit refresh_token and keep the old one.
     */
    private final void saveTokens(SharedPreferences prefs, JSONObject json) {
        Object expiresValue;
        Object emailValue;
        Object tierValue;

        SharedPreferences.Editor edit = prefs.edit();
        String accessToken = json.optString("access_token");
        k_2.b(accessToken);
        if (n_2.T(accessToken)) {
            accessToken = null;
        }
        if (accessToken != null) {
            edit.putString("accessToken", accessToken);
        }
        String refreshToken = json.optString("refresh_token");
        k_2.b(refreshToken);
        if (n_2.T(refreshToken)) {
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
            long seconds = ((Number) expiresValue).longValue();
            // Stored as absolute epoch seconds: expires_in 3600 read at second 1000 stores 4600.
            edit.putLong("accessExpiry", (System.currentTimeMillis() / 1000) + seconds);
        }
        String email = json.optString("email");
        k_2.b(email);
        if (n_2.T(email)) {
            emailValue = null;
        } else {
            emailValue = email;
        }
        if (emailValue != null) {
            edit.putString("accountEmail", (String) emailValue);
        }
        String tier = json.optString("tier");
        k_2.b(tier);
        if (n_2.T(tier)) {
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
        k_2.e(p, "p");
        if (n_2.T(getAccessToken(p))) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        // The comparison is strict, so an expiry equal to now, or the default 0, counts as
        // expired.
        return p.getLong("accessExpiry", 0L) - now > 0;
    }

    public final String getAccessToken(SharedPreferences p) {
        k_2.e(p, "p");
        String string = p.getString("accessToken", "");
        // Never returns null.
        return string == null ? "" : string;
    }

    public final boolean hasRefreshToken(SharedPreferences p) {
        k_2.e(p, "p");
        String string = p.getString("refreshToken", "");
        if (string == null) {
            string = "";
        }
        return !n_2.T(string);
    }

    public final void clearTokens(SharedPreferences p) {
        k_2.e(p, "p");
        p.edit().remove("accessToken").remove("refreshToken").remove("accessExpiry").remove("accountEmail").remove("accountTier").apply();
        // Also drops the legacy quota keys, so no account data outlives sign-out.
        clearLegacyKeys(p);
    }

    public final String getAccountEmail(SharedPreferences p) {
        k_2.e(p, "p");
        String string = p.getString("accountEmail", "");
        return string == null ? "" : string;
    }

    /**
     * Accepts a pasted redirect URL or a bare code. "?code=AB12&state=x" yields "AB12", and text
     * without code= comes back trimmed as is.
     */
    public final String extractCode(String input) {
        k_2.e(input, "input");
        String trimmed = n_2.z0(input).toString();
        i_2 match = l_2.b(new l_2("code=([^&\\s]+)"), trimmed, 0, 2, null);
        if (match != null) {
            List groups = match.a();
            if (groups != null) {
                String code = (String) groups.get(1);
                if (code != null) {
                    String trimmedCode = n_2.z0(code).toString();
                    if (trimmedCode != null) {
                        return trimmedCode;
                    }
                }
            }
        }
        return trimmed;
    }

    /**
     * Only IOException counts as a connectivity problem. Every other failure, including the
     * pair_failed_ state error, maps to the generic message.
     */
    public final int classifyError(Throwable t) {
        k_2.e(t, "t");
        if (t instanceof IOException) {
            return StringRes.networkUnavailable;
        }
        return StringRes.genericError;
    }

    public final String pairDevice(SharedPreferences p, String deviceId, String codeInput) throws JSONException {
        Object bodyText;

        k_2.e(p, "p");
        k_2.e(deviceId, "deviceId");
        k_2.e(codeInput, "codeInput");
        String code = extractCode(codeInput);
        // Rejected before any request is made.
        if (code.length() <= 0) {
            throw new IllegalArgumentException("empty_code");
        }
        e0_2.a_2 bodyFactory = e0_2.a;
        JSONObject payload = new JSONObject().put("code", code).put("device_id", deviceId);
        String model = Build.MODEL;
        // Build.MODEL can be null; the fallback keeps the name field present.
        if (model == null) {
            model = "Phone";
        }
        String payloadText = payload.put("name", model).toString();
        k_2.d(payloadText, "toString(...)");
        d0_2 request = new d0_2.a_2().p("https://api.example/api/pair").m(bodyFactory.a(payloadText, jsonMediaType)).b();
        f0_2 response = client.A(request).k();
        String accountEmail;
        try {
            b3.g0_2 responseBody = response.u();
            if (responseBody != null) {
                bodyText = responseBody.z();
            } else {
                bodyText = null;
            }
            if (bodyText == null) {
                bodyText = "";
            }
            // Tokens are saved only when F() is true. Otherwise the body is discarded and the
            // message carries z() after pair_failed_. A body that is not JSON throws
            // JSONException.
            if (!response.F()) {
                throw new IllegalStateException(("pair_failed_" + response.z()).toString());
            }
            instance.saveTokens(p, new JSONObject((String) bodyText));
            // Legacy keys are cleared after the new tokens are written.
            instance.clearLegacyKeys(p);
            // May be empty when the response held no email.
            accountEmail = instance.getAccountEmail(p);
        } catch (Throwable th) {
            b_2.a(response, th);
            throw th;
        }
        b_2.a(response, null);
        return accountEmail;
    }

    public final void refreshAccessToken(SharedPreferences p, String deviceId, boolean force) {
        try {
            k_2.e(p, "p");
            k_2.e(deviceId, "deviceId");
            String refreshToken = p.getString("refreshToken", "");
            if (refreshToken == null) {
                refreshToken = "";
            }
            if (n_2.T(refreshToken)) {
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            // Unless forced, a refresh starts once 3600 seconds or fewer remain: 3601 left skips,
            // 3600 refreshes. A missing access token always refreshes.
            boolean stillValid = !n_2.T(getAccessToken(p)) && p.getLong("accessExpiry", 0L) - now > 3600L;
            if (!force && stillValid) {
                return;
            }
            e0_2.a_2 bodyFactory = e0_2.a;
            String payloadText = new JSONObject().put("refresh_token", refreshToken).put("device_id", deviceId).toString();
            k_2.d(payloadText, "toString(...)");
            d0_2 request = new d0_2.a_2().p("https://api.example/api/token/refresh").m(bodyFactory.a(payloadText, jsonMediaType)).b();
            try {
                f0_2 response = client.A(request).k();
                try {
                    b3.g0_2 responseBody = response.u();
                    String bodyText = responseBody != null ? responseBody.z() : null;
                    if (bodyText == null) {
                        bodyText = "";
                    }
                    if (response.F()) {
                        instance.saveTokens(p, new JSONObject(bodyText));
                    } else if (response.z() == 401) {
                        instance.clearTokens(p);
                    }
                    d2.o_2 unit = d2.o_2.a;
                } catch (Throwable th) {
                    b_2.a(response, th);
                    throw th;
                }
                b_2.a(response, null);
            } catch (Throwable ignored) {
                // Network and parse failures leave the stored tokens untouched.
            }
        } catch (Throwable t) {
            // Reached only by failures before the request, such as a JSONException while building
            // the payload.
            throw sneakyThrow(t);
        }
    }

    public final String getAccountTier(SharedPreferences p) {
        k_2.e(p, "p");
        String string = p.getString("accountTier", "");
        return string == null ? "" : string;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
