package com.veltanix.translator

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Per-activity foreground update orchestration. All state here is plain
 * prefs/files, consumed by the activity that is on screen at that moment.
 */
object UpdateManager {
    private const val PREFS = "veltanix_translator"

    private const val MIN_INTERVAL_MS = 6L * 60 * 60 * 1000
    private const val GRACE_MS = 24L * 60 * 60 * 1000

    @Volatile
    private var checking = false

    // In-memory only — reset per process, so an install prompt for the same
    // version can appear again after a restart.
    @Volatile
    private var promptedInstallVc = 0

    /**
     * Run on every activity foreground. (1) Surfaces an already-downloaded APK's
     * installer prompt, once per process. (2) Kicks off a new check, throttled.
     */
    fun onForeground(activity: Activity, onGate: ((Gate) -> Unit)? = null) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val checker = UpdateChecker(activity)

        // 1) Offer an already-downloaded, verified APK unless updates are blocked.
        val pendingVc = prefs.getInt("pendingApkVersionCode", 0)
        // Version codes at or below 69 mean nothing is pending. A version already prompted in this
        // process is skipped, so each foreground does not reopen the installer.
        if (pendingVc > 69 && pendingVc != promptedInstallVc) {
            val pendingSize = prefs.getLong("pendingApkSize", 0L)
            val pendingSha = prefs.getString("pendingApkSha", "") ?: ""
            val ready = checker.readyApk(pendingVc, pendingSize, pendingSha)
            if (ready != null && gateState(activity) != Gate.BLOCK) {
                installIfNew(activity, pendingVc, ready)
            }
        }

        // 2) Throttled check for a new release. The result is handled on the main
        //    thread, and only while this activity is still alive.
        val now = System.currentTimeMillis()
        if (checking) return
        if (now - prefs.getLong("lastUpdateCheckMs", 0L) < MIN_INTERVAL_MS) return
        checking = true
        // The timestamp is stored before the check runs, so a check that returns null info still
        // waits the full six hours.
        prefs.edit().putLong("lastUpdateCheckMs", now).apply()
        checker.check { info, _ ->
            checking = false
            // A failed check leaves the stored state untouched and never calls onGate.
            if (info == null) return@check
            persistForced(prefs, info)
            val hasNew = info.versionCode > 69
            // A verified APK already on disk goes straight to the installer prompt
            // below instead of a new download.
            val readyHit = if (hasNew) checker.readyApk(info.versionCode, info.size, info.sha256) else null
            activity.runOnUiThread {
                // The activity may have gone while the check ran, so its UI is not touched once it
                // is finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val gate = gateState(activity)
                if (hasNew) {
                    if (readyHit != null) {
                        if (gate != Gate.BLOCK) installIfNew(activity, info.versionCode, readyHit)
                    } else {
                        // Not downloaded yet: start the download service; failures are ignored.
                        runCatching {
                            ApkUpdateService.start(
                                activity, info.versionCode, info.version, info.size, info.sha256
                            )
                        }
                    }
                }
                // onGate fires after every successful check, even when there is no newer version.
                onGate?.invoke(gate)
            }
        }
    }

    private fun persistForced(prefs: SharedPreferences, info: UpdateChecker.Info) {
        val ed = prefs.edit()
            .putInt("updLatestVc", info.versionCode)
            .putString("updLatestVer", info.version)
            .putLong("updLatestSize", info.size)
            .putString("updLatestSha", info.sha256)
        if (info.minSupportedVersionCode > 69) {
            ed.putInt("forcedMinVc", info.minSupportedVersionCode)
            // Start the grace clock only once per forced-update cycle. Re-checks
            // never reset it — otherwise "blocks after 24h" could never be reached.
            if (prefs.getLong("forcedFirstSeenMs", 0L) <= 0L) {
                ed.putLong("forcedFirstSeenMs", System.currentTimeMillis())
            }
        } else {
            // Clearing forcedFirstSeenMs here means the next forced cycle starts a fresh grace
            // period.
            ed.remove("forcedMinVc").remove("forcedFirstSeenMs")
        }
        ed.apply()
    }

    /** Current forced-update state, derived from persisted facts (no ticking timer needed). */
    fun gateState(context: Context): Gate {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getInt("forcedMinVc", 0) <= 69) return Gate.NONE
        val firstSeen = prefs.getLong("forcedFirstSeenMs", 0L)
        // A forced minimum with no first-seen time only warns and never blocks.
        if (firstSeen <= 0L) return Gate.WARN // no first-seen time recorded
        val elapsed = System.currentTimeMillis() - firstSeen
        // For example, first seen at T gives WARN at T+23h and BLOCK from T+24h.
        return if (elapsed >= GRACE_MS) Gate.BLOCK else Gate.WARN
    }

    /** "Update now" — install at once if downloaded, otherwise start the download. */
    fun startUpdateNow(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val checker = UpdateChecker(activity)
        val vc = prefs.getInt("updLatestVc", 0)
        // Nothing happens until a check has stored a latest version code above 69.
        if (vc <= 69) return
        val size = prefs.getLong("updLatestSize", 0L)
        val sha = prefs.getString("updLatestSha", "") ?: ""
        val ready = checker.readyApk(vc, size, sha)
        if (ready != null) {
            checker.install(ready)
        } else {
            runCatching {
                ApkUpdateService.start(
                    activity, vc, prefs.getString("updLatestVer", "") ?: "", size, sha
                )
            }
        }
    }

    /** Open the installer for a verified file unless this version was already prompted in this process. */
    fun installIfNew(context: Context, versionCode: Int, file: File) {
        if (versionCode <= 69 || versionCode == promptedInstallVc) return
        if (!file.exists()) return
        // The version is recorded before the installer opens, so later foregrounds in this process
        // skip it even if the user dismisses the prompt.
        promptedInstallVc = versionCode
        UpdateChecker(context).install(file)
    }

    enum class Gate { NONE, WARN, BLOCK }
}
