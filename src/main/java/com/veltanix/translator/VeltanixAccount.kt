package com.veltanix.translator

import android.content.SharedPreferences
import android.os.Build
import com.veltanix.translator.net.Ipv4FirstDns
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// The Veltanix account connection. The user reads a ONE-TIME pairing code on the
// web connect page and pastes it into the app, which posts it to /api/pair
// together with this install's device_id; afterwards we just hold the JWT pair.
//
// Storage: prefs accessToken / refreshToken / accessExpiry(epoch s) /
// accountEmail / accountTier.
//
// Endpoints:
//   POST /api/pair          { code, device_id, name } -> { access_token,
//                             refresh_token, expires_in, email, tier }
//   POST /api/token/refresh { refresh_token, device_id } -> { access_token,
//                             refresh_token, expires_in }
object VeltanixAccount {
    const val BASE = "https://account.example"
    private const val WEB = "https://web.example"
    const val CABINET_URL = "$WEB/cabinet"
    // Where the user signs in and reads their one-time pairing code to paste here.
    const val CONNECT_URL = "$WEB/devices/connect"

    private val JSON = "application/json".toMediaType()

    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS)
        .dns(Ipv4FirstDns).build()

    private const val REFRESH_SKEW_SEC = 120L   // refresh when the access token expires within this many seconds

    // --- token state accessors ------------------------------------------------
    fun accessToken(p: SharedPreferences): String = p.getString("accessToken", "").orEmpty()
    /**
     * This has no skew, so it stays true up to the exact expiry second. A missing expiry (0) reads
     * as not fresh.
     */
    fun accessFresh(p: SharedPreferences): Boolean {
        if (accessToken(p).isBlank()) return false
        return p.getLong("accessExpiry", 0L) - System.currentTimeMillis() / 1000 > 0
    }
    fun email(p: SharedPreferences): String = p.getString("accountEmail", "").orEmpty()
    // Stored on pair/refresh from the server's "tier" field.
    fun tier(p: SharedPreferences): String = p.getString("accountTier", "").orEmpty()
    fun connected(p: SharedPreferences): Boolean = p.getString("refreshToken", "").orEmpty().isNotBlank()

    // Accept a bare pairing code or a URL carrying it (…#code=XYZ or ?code=XYZ).
    // We strip to the code.
    fun extractCode(input: String): String {
        val t = input.trim()
        Regex("code=([^&\\s]+)").find(t)?.let { return it.groupValues[1].trim() }
        return t
    }

    // --- pairing: POST the one-time code for THIS install --------------------
    // Returns the linked email. Throws on failure (IllegalArgumentException for
    // an empty code, IllegalStateException "pair_failed_<http code>" when the
    // server rejects it, IOException on a network issue) so the UI can show it.
    fun pair(p: SharedPreferences, deviceId: String, codeInput: String): String {
        val code = extractCode(codeInput)
        // Fails before any network call.
        require(code.isNotEmpty()) { "empty_code" }
        val body = JSONObject().put("code", code)
            .put("device_id", deviceId).put("name", Build.MODEL ?: "Phone")
            .toString().toRequestBody(JSON)
        // The body is read before the status check, but on failure it is discarded.
        http.newCall(Request.Builder().url("$BASE/api/pair").post(body).build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw IllegalStateException("pair_failed_" + r.code)
            // A non-JSON success body throws JSONException from here, and nothing is stored.
            val obj = JSONObject(text)
            store(p, obj)
            clearQuotaCache(p)   // we're on a NEW account: drop the old account's quota
            return email(p)
        }
    }

    // --- refresh: keep the session alive, rotate the refresh token -----------
    // Refresh only when the ACCESS token is missing or about to expire (within an
    // hour). [force] refreshes unconditionally. Network failures are ignored.
    fun refreshIfNeeded(p: SharedPreferences, deviceId: String, force: Boolean = false) {
        val rt = p.getString("refreshToken", "").orEmpty()
        if (rt.isBlank()) return            // not connected to a Veltanix account
        val access = accessToken(p)
        val nowSec = System.currentTimeMillis() / 1000
        // Access still comfortably valid? Don't touch the refresh token.
        val accessFresh = access.isNotBlank() && p.getLong("accessExpiry", 0L) - nowSec > 3600
        if (!force && accessFresh) return   // nothing to do
        val body = JSONObject().put("refresh_token", rt).put("device_id", deviceId)
            .toString().toRequestBody(JSON)
        // Network and parse errors are swallowed, so the caller cannot tell whether the refresh
        // happened.
        runCatching {
            http.newCall(Request.Builder().url("$BASE/api/token/refresh").post(body).build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (r.isSuccessful) {
                    store(p, JSONObject(text))
                } else if (r.code == 401) {
                    // Auth rejection only drops the session; other failures
                    // keep the account as it is.
                    disconnect(p)
                }
            }
        }
    }

    // Guarantee a usable access token: no-op when not connected or the access
    // is still fresh (> skew), otherwise forces a refresh.
    fun ensureFresh(p: SharedPreferences, deviceId: String) {
        // The threshold here is REFRESH_SKEW_SEC (120 s), not refreshIfNeeded's 3600 s. With 30
        // minutes left this returns without refreshing. With 60 s left it forces a refresh,
        // skipping the hour check.
        if (p.getString("refreshToken", "").orEmpty().isBlank()) return
        val nowSec = System.currentTimeMillis() / 1000
        val fresh = accessToken(p).isNotBlank() &&
            p.getLong("accessExpiry", 0L) - nowSec > REFRESH_SKEW_SEC
        if (fresh) return
        refreshIfNeeded(p, deviceId, force = true)
    }

    /**
     * Only non-blank or positive fields overwrite stored values. A refresh reply without
     * refresh_token keeps the old one, and a missing expires_in keeps the old expiry. Example:
     * expires_in 3600 at now 1000 gives accessExpiry 4600.
     */
    private fun store(p: SharedPreferences, o: JSONObject) {
        p.edit().apply {
            o.optString("access_token").takeIf { it.isNotBlank() }?.let { putString("accessToken", it) }
            o.optString("refresh_token").takeIf { it.isNotBlank() }?.let { putString("refreshToken", it) }
            val ttl = o.optLong("expires_in", 0L)
            if (ttl > 0) putLong("accessExpiry", System.currentTimeMillis() / 1000 + ttl)
            o.optString("email").takeIf { it.isNotBlank() }?.let { putString("accountEmail", it) }
            o.optString("tier").takeIf { it.isNotBlank() }?.let { putString("accountTier", it) }
        }.apply()
    }

    /**
     * Removes only account keys. deviceId survives, so re-pairing uses the same install id.
     */
    fun disconnect(p: SharedPreferences) {
        p.edit().remove("accessToken").remove("refreshToken").remove("accessExpiry")
            .remove("accountEmail").remove("accountTier").apply()
        clearQuotaCache(p)   // drop the account's quota on disconnect
    }

    // The cached free/premium quota is account-scoped; a new account (or sign-out)
    // must not inherit the previous account's plan, so clear it on every transition.
    private fun clearQuotaCache(p: SharedPreferences) {
        // "tier" here is a separate key from "accountTier", which disconnect removes. This is a
        // separate edit, so it is not applied atomically with store() or disconnect().
        p.edit().remove("quotaUsedMin").remove("quotaLimitMin").remove("premiumMin")
            .remove("tier").remove("bucket").apply()
    }
}
