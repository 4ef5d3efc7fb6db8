/*
 * Keeps three capped JSON arrays (translations, errors, traces) that are restored from
 * SharedPreferences when the object is built. Each recording call appends one entry, trims the
 * oldest and saves the array back. It then re-posts the whole array, wrapped under "events", on
 * one background thread. device() sends a single snapshot and stores nothing, while the
 * @Synchronized recorders serialize changes to the shared arrays.
 */
package com.veltanix.translator

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Best-effort diagnostics upload, gated by the "logsEnabled" preference (default
// on). Each kind is posted to its own key: device snapshot, trace timeline,
// latest-translation ring, error ring. A failed upload is ignored and never
// blocks the caller.
class DiagUploader(context: Context) {
    private val app: Context = context.applicationContext
    private val prefs = app.getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE)
    /**
     * callTimeout bounds the whole request, from connect to body, at 20 seconds, so a hung upload
     * cannot hold up the queued uploads behind it for longer than that.
     */
    private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    /**
     * One worker thread sends uploads one at a time, in the order they were queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * The rings are loaded from prefs, so the last entries survive an app restart and are sent
     * again with the next upload.
     */
    private val events = JSONArray(prefs.getString("diag_events", "[]"))
    private val errors = JSONArray(prefs.getString("diag_errors", "[]"))
    private val traces = JSONArray(prefs.getString("diag_traces", "[]"))

    /**
     * Read on every call, so switching the preference off stops recording and uploads from the
     * next call on.
     */
    private fun enabled() = prefs.getBoolean("logsEnabled", true)

    fun device(appVersion: String, historyCount: Int) {
        if (!enabled()) return
        post("veltanix-tr-device", JSONObject()
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            .put("app_version", appVersion)
            .put("device_id", prefs.getString("deviceId", "?"))
            .put("history", historyCount).toString())
    }

    // Step-by-step timeline (last 250 entries), stamped with both wall-clock
    // time and SystemClock.elapsedRealtime(). Shares the "logsEnabled" gate.
    @Synchronized
    fun trace(stage: String, vararg fields: Pair<String, Any?>) {
        if (!enabled()) return
        val o = JSONObject().put("ts", now()).put("t", SystemClock.elapsedRealtime()).put("stage", stage)
        // JSONObject.put with a null value removes the key, so nulls become JSONObject.NULL and
        // the field still shows up.
        for ((k, v) in fields) o.put(k, v ?: JSONObject.NULL)
        ring(traces, o, 250, "diag_traces")
        post("veltanix-tr-trace", wrap(traces))
    }

    // Latest-translation ring (last 60).
    @Synchronized
    fun translation(srcCode: String, dstCode: String, ok: Boolean, postStopMs: Long,
                    audioMs: Long, origChars: Int, transChars: Int, server: JSONObject?,
                    origText: String = "", transText: String = "") {
        if (!enabled()) return
        val o = JSONObject().put("ts", now()).put("src", srcCode).put("dst", dstCode)
            .put("ok", ok).put("postStopMs", postStopMs).put("audioMs", audioMs)
            .put("origChars", origChars).put("transChars", transChars)
        // Raw text is only added when "logsText" is true, and each side is cut to 800 characters.
        if (prefs.getBoolean("logsText", false)) {                // opt-in
            if (origText.isNotBlank()) o.put("orig", origText.take(800))
            if (transText.isNotBlank()) o.put("trans", transText.take(800))
        }
        if (server != null) {
            // opt returns null for a missing server field, and put with null leaves the key out,
            // so absent fields are just omitted.
            o.put("rawPostStopMs", server.opt("rawPostStopMs")).put("polishMs", server.opt("polishMs"))
                .put("tier", server.opt("tier")).put("quotaUsed", server.opt("quotaUsed"))
                .put("quotaLimit", server.opt("quotaLimit"))
        }
        ring(events, o, 60, "diag_events")
        post("veltanix-tr-latest", wrap(events))
    }

    @Synchronized
    fun error(category: String, message: String) {
        if (!enabled()) return
        val o = JSONObject().put("ts", now()).put("category", category)
            .put("message", message.take(500)).put("app_version", BuildConfig.VERSION_NAME)
        ring(errors, o, 60, "diag_errors")
        post("veltanix-tr-errors", wrap(errors))
    }

    private fun ring(arr: JSONArray, item: JSONObject, max: Int, key: String) {
        arr.put(item)
        // Drops entries from the front. With max 60, putting the 61st entry removes index 0 and
        // the newest 60 are kept.
        while (arr.length() > max) arr.remove(0)
        prefs.edit().putString(key, arr.toString()).apply()
    }

    /**
     * The array is turned into a string now, inside the caller's lock, so the queued upload
     * carries this exact snapshot.
     */
    private fun wrap(arr: JSONArray) = JSONObject().put("events", arr).toString()

    private fun now() =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())

    private fun post(key: String, body: String) {
        io.execute {
            // Any failure is swallowed, and use {} closes the response without reading it.
            runCatching {
                http.newCall(Request.Builder().url("$BASE/api/state/$key")
                    .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { }
            }
        }
    }

    companion object { const val BASE = "https://diag.example" }
}
