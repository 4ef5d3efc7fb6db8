/*
 * Hosts the translator screen: typed text is translated in the background after a pause or on
 * demand, and a live speech session driven by the microphone delivers partial and final results.
 * The shown result has speak and copy buttons, and there are dialogs for language choice, editing
 * a translation and device pairing. The language pair, auto-speak flag and device id are kept in
 * SharedPreferences, and the shown result goes into instance state. Long-lived objects sit in the
 * SessionHolder ViewModel, which survives rotation and holds the activity only weakly. The
 * activity implements LiveSpeechSession.Screen, so the session pushes states, levels, results and
 * notices into it. Text replies come back through the main-thread handler, where a request counter
 * decides whether they still apply, while currentTranslation, lastQuery and lastSignature decide
 * whether a new request is needed.
 */
package com.veltanix.translator

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.binding.WaveformScreenBinding
import app.core.AuthSession
import core.AutoSpeakPolicy
import app.core.DiagnosticsLogger
import app.core.ErrorMessageMapper
import app.core.LanguageCatalog
import app.core.SpeechSession
import app.core.TranslationPanel
import app.core.UiLanguages
import app.live.ApiUrls
import app.live.LiveSession
import app.livespeech.LiveSpeechSession
import app.livespeech.LiveSpeechSession.State
import app.livespeech.ScreenController
import app.livespeech.SendOnce
import app.tts.TtsController
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Acts as the Screen for the speech session held in SessionHolder; the session calls the override
 * methods below, and the private methods handle text mode, dialogs and account calls.
 */
class MainActivity : AppCompatActivity(), LiveSpeechSession.Screen {

    private lateinit var binding: WaveformScreenBinding
    private lateinit var screen: TranslationPanel
    private lateinit var store: HistoryStore
    private lateinit var diag: DiagnosticsLogger
    private lateinit var speaker: TtsController
    private lateinit var ports: SpeechSession
    private lateinit var held: SessionHolder
    private lateinit var session: LiveSpeechSession
    private lateinit var gate: UpdatePrompter
    /**
     * Guards device-info logging; logDeviceInfoOnce hands it the current access-token validity and
     * a callback that logs on the main thread.
     */
    private val deviceInfoOnce = SendOnce()

    private var ttsEnabled = true
    /**
     * Opened on first use; the same preferences object is passed into SessionHolder.setup, so both
     * sides read and write the same keys.
     */
    private val prefs by lazy { getSharedPreferences("veltanix_translator", MODE_PRIVATE) }
    /**
     * These defaults hold only until onCreate reads the stored codes; SessionHolder's language
     * provider falls back to the same two codes.
     */
    private var langA = LanguageCatalog.findByCode("ru")
    private var langB = LanguageCatalog.findByCode("vi")
    private lateinit var deviceId: String
    /**
     * Null means no result is shown; the text reply path uses this to choose between adding a
     * history entry and replacing the last one.
     */
    private var currentTranslation: Exchange? = null
    /**
     * At most one tracked dialog exists; editIndex, editText and pendingPairCode describe it so
     * onSaveInstanceState can recreate it after rotation.
     */
    private var dialog: AlertDialog? = null
    private var editIndex: Int? = null
    private var editText: EditText? = null
    private var pendingPairCode: String? = null

    /**
     * Trimmed text and pair signature of the last shown result; autoTranslate and translateInput
     * skip a request when both still match.
     */
    private var lastQuery: String? = null
    private var lastSignature = ""
    /**
     * Increased once per text request; replies compare their own number against the latest one.
     */
    private var requestSeq = 0
    /**
     * Time from SystemClock.elapsedRealtime in milliseconds, used to throttle warm-up calls.
     */
    private var lastWarmUpTime = 0L

    private val debounceDelayMs = 1000L
    /**
     * Every edit removes and re-posts this runnable, so autoTranslate runs only after a full
     * second without typing.
     */
    private val debounceRunnable = Runnable { autoTranslate() }
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── Lifecycle ───────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before TranslationPanel is built from it and before any click
        // listener is set.
        binding = WaveformScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        screen = TranslationPanel(this, binding)
        screen.applySizeMode(resources.configuration.screenHeightDp)
        // The onboarding activity is started on top, but this activity still finishes its own
        // setup underneath it.
        if (!prefs.getBoolean("uiLangChosen", false)) {
            startActivity(Intent(this, LanguageActivity::class.java).putExtra("onboarding", true))
        }
        langA = LanguageCatalog.findByCode(prefs.getString("langA", "ru"))
        langB = LanguageCatalog.findByCode(prefs.getString("langB", "vi"))
        ttsEnabled = prefs.getBoolean("tts", true)
        // Passes the stored id together with createDeviceId as the factory for a new one;
        // createDeviceId saves any id it makes.
        deviceId = ApiUrls.INSTANCE.valueOrFresh(prefs.getString("deviceId", null)) { createDeviceId() }
        // A stored gatewayUrl entry is deleted whenever one is present.
        if (prefs.contains("gatewayUrl")) prefs.edit().remove("gatewayUrl").apply()
        store = HistoryStore(this)
        speaker = TtsController(this, prefs, ::toast)

        // The ViewModel outlives rotation; setup runs only when it has no keeper yet, so the
        // logger, speech ports and session are built once and only the activity reference is
        // renewed.
        val holder = ViewModelProvider(this)[SessionHolder::class.java]
        held = holder
        if (!holder.hasKeeper()) holder.setup(applicationContext, prefs, deviceId)
        holder.activity = this
        diag = holder.diag
        ports = holder.ports
        session = holder.keeper.machine
        // The callback cancels a running speech session whenever UpdatePrompter invokes it.
        gate = UpdatePrompter(this) {
            if (session.state != State.IDLE) session.cancel()
        }

        // Both buttons toggle the speech session through the same update-gate check.
        binding.shareButton.setOnClickListener { toggleSession() }
        binding.deleteButton.setOnClickListener { toggleSession() }
        binding.translateButton.setOnClickListener { swapLanguages() }
        binding.durationView.setOnClickListener { showLanguagePicker(true) }
        binding.statusView.setOnClickListener { showLanguagePicker(false) }
        binding.closeButton.setOnClickListener { startActivity(Intent(this, HistoryActivity::class.java)) }
        binding.copyButton.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.clearButton.setOnClickListener { clearAndFocusInput() }
        binding.progressLayout.setOnClickListener { focusInputIfIdle() }
        binding.swapButton.setOnClickListener { toggleTts() }
        binding.micButton.setOnClickListener { stopSpeaking() }
        // Speaks the input text in the shown entry's source language; with nothing shown the tap
        // is ignored.
        binding.forwardButton.setOnClickListener {
            currentTranslation?.let { speaker.toggleSpeak(screen.text, it.srcCode) }
        }
        binding.rewindButton.setOnClickListener { copyToClipboard(screen.text) }
        binding.pauseButton.setOnClickListener {
            // The pause and stop buttons act on the first translation, the play and record buttons
            // on the second; getOrNull makes a tap do nothing when that translation is missing.
            currentTranslation?.translations?.getOrNull(0)?.let {
                speaker.toggleSpeak(it.text, it.code)
            }
        }
        binding.stopButton.setOnClickListener {
            currentTranslation?.translations?.getOrNull(0)?.let { copyToClipboard(it.text) }
        }
        binding.playButton.setOnClickListener {
            currentTranslation?.translations?.getOrNull(1)?.let {
                speaker.toggleSpeak(it.text, it.code)
            }
        }
        binding.recordButton.setOnClickListener {
            currentTranslation?.translations?.getOrNull(1)?.let { copyToClipboard(it.text) }
        }
        binding.skipButton.setOnClickListener { translateInput() }
        binding.inputField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Skips changes made by the panel itself, so showing a result does not mark the
                // input as edited or start a request.
                if (screen.settingText) return
                val text = screen.text
                val shown = currentTranslation
                // With nothing shown, any non-blank text counts as changed; otherwise only trimmed
                // text is compared, so "hello " against a shown "hello" is not changed.
                val dirty = when {
                    shown == null -> text.isNotBlank()
                    else -> text.trim() != shown.original
                }
                screen.setInputChangedHintVisible(dirty)
                // Any pending run is cancelled first; a new one is queued only while idle and when
                // text is non-blank, so clearing the field cancels the pending request.
                mainHandler.removeCallbacks(debounceRunnable)
                if (session.state == State.IDLE && text.isNotBlank()) {
                    mainHandler.postDelayed(debounceRunnable, debounceDelayMs)
                }
            }
        })
        // A long press on either translation view opens the edit dialog for translation 0 or 1.
        binding.infoView.setOnLongClickListener {
            editEntry(0)
            true
        }
        binding.noteView.setOnLongClickListener {
            editEntry(1)
            true
        }

        // Renders the pair and writes it back, which also stores the default codes on a first run.
        saveLanguages()
        screen.setAutoSpeakActive(ttsEnabled)
        // clearResult resets lastQuery and lastSignature, so the saved values must be restored
        // after it; saved state exists only if the session was idle when the state was saved.
        clearResult()
        val shown = ShownStateCodec.shared.decode(savedInstanceState?.getString("shown"))
        if (shown != null) {
            showTranslation(shown.current)
            lastQuery = shown.lastTranslated
            lastSignature = shown.pairKey
        }

        logDeviceInfoOnce()
        handlePairIntent(intent)
        // Attaching comes after the UI is set up, because the session may call the Screen methods
        // at once.
        held.keeper.attach(this)
        // Runs last because restoring the edit dialog through editEntry needs currentTranslation
        // to be restored already.
        restoreDialogs(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        screen.applySizeMode(newConfig.screenHeightDp)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A result is stored only while idle, so a screen in mid-recording is not restored as a
        // finished result.
        if (session.state == State.IDLE) {
            outState.putString("shown", ShownStateCodec.shared.encode(currentTranslation, lastQuery, lastSignature))
        }
        // Dialog keys are written only when a tracked dialog is still visible; editIndex and
        // pendingPairCode are never set together, because showDialog resets both.
        dialog?.takeIf { it.isShowing }?.let {
            editIndex?.let { idx ->
                outState.putInt("editIdx", idx)
                outState.putString("editText", editText?.text?.toString())
            }
            pendingPairCode?.let { outState.putString("pairCode", it) }
        }
    }

    override fun onStop() {
        // Rotation keeps the session running; only a real stop tells the session the screen is
        // hidden.
        if (!isChangingConfigurations) session.onHidden()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // A non-forced token refresh and a throttled warm-up run on every resume, and the gate
        // starts again; onPause removes its state listener.
        refreshAccessToken(false)
        maybeWarmUp()
        gate.start()
    }

    override fun onPause() {
        gate.clearStateListener()
        super.onPause()
    }

    override fun onDestroy() {
        val changing = isChangingConfigurations
        // The weak reference is cleared only when it still points to this instance, so a newer
        // instance's registration is left alone.
        if (held.activity === this) held.activity = null
        held.keeper.detach(this, changing)
        // The background flag set in setState is cleared only when the activity is really going
        // away, not during rotation.
        if (!changing) UpdateManager.INSTANCE.setBackground(null, false)
        // The dialog is dismissed here so the window does not outlive the activity; a rotation
        // brings it back through restoreDialogs.
        dialog?.dismiss()
        dialog = null
        speaker.shutdown()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent matches what was just handled.
        setIntent(intent)
        handlePairIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 matches the one used in requestStart. On grant, requestStart re-checks the
        // permission and starts the session.
        if (requestCode == 1 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            diag.logTrace("perm_granted")
            // A grant clears the denial flag, so a later denial is judged as a first one again.
            prefs.edit().remove("micDeniedBefore").apply()
            requestStart()
            return
        }
        if (requestCode == 1) {
            val rationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.RECORD_AUDIO
            )
            // The policy sees the flag from before this denial; it is set to true only afterwards,
            // so a second denial is judged differently from the first.
            val action = MicDenialPolicy.shared.decide(rationale, prefs.getBoolean("micDeniedBefore", false))
            prefs.edit().putBoolean("micDeniedBefore", true).apply()
            diag.logTrace("perm_denied", "action" to action.name)
            when (action) {
                MicDenialPolicy.Action.EXPLAIN -> toast(getString(R.string.voice_need_mic))
                MicDenialPolicy.Action.SETTINGS -> showPermissionSettingsDialog()
            }
        }
    }

    // ── State transitions ───────────────────────

    override fun setState(state: State) {
        // Every state reaches the panel, and the background flag is raised for any state other
        // than IDLE.
        screen.setRecordingState(state)
        UpdateManager.INSTANCE.setBackground(this, state != State.IDLE)
    }

    override fun requestStart() {
        // Request code 1 links this to onRequestPermissionsResult, which calls back here once the
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            diag.logTrace("perm_request")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
            return
        }
        session.start()
    }

    override fun showListening() {
        // Recording starts from a clean screen: speech stops, the keyboard closes and a pending
        // typed translation is cancelled, so it cannot fire during recording.
        speaker.stop()
        screen.clearInputFocus()
        screen.hideKeyboard()
        mainHandler.removeCallbacks(debounceRunnable)
        screen.dimmed = false
        screen.hidePanel()
    }

    override fun showLevel(level: Float, phaseLevel: Int, audioSeconds: Long) {
        screen.updateRecordingTimer(level, phaseLevel, audioSeconds)
    }

    override fun showPartial(original: String, sourceName: String, translations: List<Pair<String, String>>) {
        screen.showTranslations(original, sourceName, translations)
    }

    /**
     * The speech session reads the panel's dim flag, which showListening sets to false.
     */
    override fun isSpeechVisible(): Boolean = screen.dimmed

    override fun showFinal(r: LiveSpeechSession.TranslationResult) {
        // Quota comes from the server object of every final result, before the entry is stored and
        // shown.
        saveQuota(r.server)
        val entry = Exchange.create(r.original, r.sourceName, r.translations)
        store.add(entry)
        showTranslation(entry)
        // Recording the query and signature keeps autoTranslate from sending the same recognised
        // text again for the same pair.
        lastQuery = entry.original
        lastSignature = currentSignature()

        val translations = entry.translations
        val started = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        // The policy gets the TTS flag, translation count and whether the activity is at least
        // STARTED; only the first translation is spoken.
        if (AutoSpeakPolicy.shouldSpeak(ttsEnabled, translations.size, started)) {
            speaker.speak(translations[0].text, translations[0].code, false)
        }

        val top = translations.firstOrNull()
        // Logged as a success with timings, lengths and texts of the first translation; when there
        // is none, empty strings and zero stand in.
        diag.logEvent(
            entry.srcCode,
            top?.code ?: "",
            true,
            r.postStopMs,
            r.audioMs,
            entry.original.length,
            top?.text?.length ?: 0,
            r.server,
            entry.original,
            top?.text ?: "",
        )
    }

    override fun hideRecording() {
        clearResult()
    }

    override fun showNotice(notice: LiveSpeechSession.Notice) {
        // The when covers each Notice value, so a new value will not compile until it has a
        // message; the record-limit text is formatted with a fixed argument.
        val message = when (notice) {
            LiveSpeechSession.Notice.NEED_MIC -> getString(R.string.voice_need_mic)
            LiveSpeechSession.Notice.NOTHING_RECOGNIZED -> getString(R.string.voice_nothing)
            LiveSpeechSession.Notice.CANCELLED -> getString(R.string.voice_cancelled)
            LiveSpeechSession.Notice.MODE_DOWNGRADED -> getString(R.string.voice_mode_downgraded)
            LiveSpeechSession.Notice.FALLBACK_ECONOM -> getString(R.string.voice_fallback_econom)
            LiveSpeechSession.Notice.FALLBACK_BACKUP -> getString(R.string.voice_fallback_backup)
            LiveSpeechSession.Notice.RECORD_LIMIT -> getString(R.string.voice_limit, 9)
        }
        toast(message)
    }

    override fun showEmptyResult(r: LiveSpeechSession.TranslationResult) {
        // Logged as a failure with empty languages and zero lengths, then the screen is cleared.
        saveQuota(r.server)
        diag.logEvent("", "", false, r.postStopMs, r.audioMs, 0, 0, r.server, "", "")
        clearResult()
        toast(getString(R.string.voice_nothing))
    }

    override fun showError(reason: String) {
        // The mapped message is both logged and shown, so the log holds the same text the user
        // sees.
        val message = stringFor(reason)
        diag.logError("session", message)
        toast(message)
    }

    override fun setStatus(phase: LiveSpeechSession.Status?, animate: Boolean) {
        // A null phase gives null text, and the panel gets null together with the animate flag.
        val text = phase?.let {
            getString(
                when (it) {
                    LiveSpeechSession.Status.LISTENING -> R.string.voice_listening
                    LiveSpeechSession.Status.LISTENING_MORE -> R.string.voice_listening_more
                    LiveSpeechSession.Status.FINISHING -> R.string.voice_finishing
                    LiveSpeechSession.Status.TRANSLATING -> R.string.voice_translating
                    LiveSpeechSession.Status.NO_CONNECTION -> R.string.voice_no_connection
                }
            )
        }
        screen.showPlaceholder(text, animate)
    }

    // ── Text mode ───────────────────────────────
    private fun autoTranslate() {
        // Runs after the debounce and after a language change; it sends only when the trimmed text
        // or the pair differs from the last result, and swapping ru and vi leaves the signature
        // "ru,vi", so a swap alone sends nothing.
        if (session.state != State.IDLE) return
        val text = screen.text.trim()
        if (text.isEmpty()) return
        if (text != lastQuery || currentSignature() != lastSignature) {
            translateInput(text, false)
        }
    }

    private fun translateInput() {
        // The manual path always hides the keyboard, focus and hint, even when there is nothing to
        // send.
        val text = screen.text.trim()
        screen.hideKeyboard()
        screen.clearInputFocus()
        screen.setInputChangedHintVisible(false)
        if (text.isEmpty()) return
        // A manual request for the same text and pair that are already shown does nothing beyond
        // hiding the keyboard and the input-changed hint.
        if (text == lastQuery && currentSignature() == lastSignature) return
        translateInput(text, true)
    }

    private fun translateInput(text: String, explicit: Boolean) {
        // Blank text or a running speech session ends the call with no state change.
        if (text.isEmpty() || session.state != State.IDLE) return
        mainHandler.removeCallbacks(debounceRunnable)
        if (explicit) {
            screen.hideKeyboard()
            screen.clearInputFocus()
            screen.setInputChangedHintVisible(false)
        }
        // The number, signature and both languages are captured before the thread starts, so a
        // language change made meanwhile does not change this request or what it records.
        val seq = ++requestSeq
        val signature = currentSignature()
        val srcLang = langA
        val dstLang = langB

        screen.showPlaceholder(getString(R.string.voice_translating))

        // Each request opens its own LiveSession on a worker thread; both reply paths close it
        // again on the main thread.
        thread {
            val liveSession = LiveSession(deviceId, ports.accessToken, null, null, 0L, 0L, null, null, null, 508, null)
            liveSession.sendText(
                text,
                srcLang.prompt,
                dstLang.prompt,
                object : LiveSession.Listener {
                    override fun onFinal(
                        original: String,
                        sourceName: String,
                        translations: List<Pair<String, String>>,
                        server: JSONObject,
                    ) {
                        // DecisionMaker gets this request's number and the latest one, for example
                        // 3 and 4 if a newer request began meanwhile; a STALE verdict drops the
                        // reply before anything on screen changes.
                        mainHandler.post {
                            liveSession.close()
                            // The entry is built from the text that was sent, not from the
                            // original returned by the server.
                            val entry = Exchange.create(text, sourceName, translations)
                            val outcome = DecisionMaker.INSTANCE.decideLoaded(seq, requestSeq, entry, explicit)
                            if (outcome.kind == DecisionMaker.Kind.STALE) return@post
                            screen.showPlaceholder(null)
                            saveQuota(server)
                            if (outcome.kind == DecisionMaker.Kind.EMPTY) {
                                applyOutcome(outcome, getString(R.string.translate_empty))
                                return@post
                            }
                            // With nothing shown a new history entry is added; otherwise the last
                            // entry is overwritten, so a shown result is replaced rather than
                            // joined by another entry.
                            if (currentTranslation == null) {
                                store.add(entry)
                            } else {
                                store.replaceLast(entry)
                            }
                            currentTranslation = entry
                            screen.showTranslationResult(entry)
                            // The text was trimmed by both callers already; trimming again keeps
                            // the comparison in autoTranslate consistent.
                            lastQuery = text.trim()
                            lastSignature = signature
                            val top = entry.translations
                            // Auto-speak happens only for explicit requests, never for
                            // debounced typing. It also needs exactly one translation.
                            if (explicit && ttsEnabled && top.size == 1) speaker.speak(
                                top[0].text,
                                top[0].code,
                                false
                            )
                        }
                    }

                    override fun onFailure(reason: String, detail: String?) {
                        mainHandler.post {
                            liveSession.close()
                            // Failures go through the same stale check, so an old request's error
                            // does not replace a newer result.
                            val outcome = DecisionMaker.INSTANCE.decideFailure(seq, requestSeq, explicit)
                            if (outcome.kind == DecisionMaker.Kind.STALE) return@post
                            screen.showPlaceholder(null)
                            applyOutcome(outcome, stringFor(reason, detail))
                        }
                    }

                    override fun onError(reason: String) {
                        // Errors take the failure path without a detail string.
                        onFailure(reason, null)
                    }

                    // The readiness callback is not used for text requests.
                    override fun onReady(partials: Boolean, route: String?) {}
                },
            )
        }
    }

    // ── Context menu ────────────────────────────
    private fun editEntry(index: Int, initial: String? = null) {
        // Nothing opens unless a result is shown and it has a translation at that index; initial
        // replaces the text shown in the dialog when a rotation restores it.
        val entry = currentTranslation ?: return
        val value = entry.translations.getOrNull(index) ?: return
        showEditDialog(initial ?: value.text) { newText ->
            val updatedTranslations = entry.translations.toMutableList().apply {
                // Only the chosen translation's text changes; its code and label are kept and the
                // other translations stay as they are.
                this[index] = value.copy(value.code, value.label, newText)
            }
            val updated = entry.copy(translations = updatedTranslations)
            store.replaceLast(updated)
            showTranslation(updated)
        }
        // Set after showEditDialog because showDialog resets editIndex to null.
        editIndex = index
    }

    // ── Audio panel ──────────────────────────────
    private fun stopSpeaking() {
        // Besides stopping speech, this also clears the shown result and the text-mode state.
        speaker.stop()
        clearResult()
    }

    private fun copyToClipboard(text: String) {
        // Blank text is neither copied nor announced with a toast.
        if (text.isBlank()) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("veltanix", text))
        toast(getString(R.string.translate_copied))
    }

    // ── TTS ──────────────────────────────────────
    private fun toggleTts() {
        // The new value is saved at once; turning it off also silences speech that is playing.
        ttsEnabled = !ttsEnabled
        prefs.edit().putBoolean("tts", ttsEnabled).apply()
        screen.setAutoSpeakActive(ttsEnabled)
        if (!ttsEnabled) speaker.silence()
    }

    // ── Language ─────────────────────────────────
    private fun showLanguagePicker(isSource: Boolean) {
        // Each row shows the flag and local name, plus the native name when it differs; search
        // matches any of the non-null names, the prompt or the code.
        val items = LanguageCatalog.languages.map { lang ->
            val localName = getString(LanguageCatalog.getNameResId(lang.code))
            val display = if (localName == lang.nativeName) "${lang.flag}  $localName"
            else "${lang.flag}  $localName (${lang.nativeName})"
            val ui = UiLanguages.findByTag(lang.code)
            ItemPicker.Item(
                display, listOfNotNull(
                    localName,
                    ui?.english,
                    lang.nativeName,
                    lang.ruName,
                    lang.prompt,
                    lang.code,
                )
            )
        }
        ItemPicker.show(
            this,
            getString(R.string.settings_source_title),
            getString(R.string.settings_found_nothing),
            items
        ) { pos ->
            val picked = LanguageCatalog.languages[pos]
            // Picking the language already on the other side swaps them: with ru to vi, picking vi
            // as source gives vi to ru instead of an equal pair.
            if (isSource) {
                if (picked.code == langB.code) langB = langA
                langA = picked
            } else {
                if (picked.code == langA.code) langA = langB
                langB = picked
            }
            saveLanguages()
            // A changed pair can trigger a request for the current text, but only when its sorted
            // signature differs from the last one.
            autoTranslate()
        }
    }

    private fun swapLanguages() {
        // After the swap autoTranslate finds the same sorted signature, so unchanged text is not
        // sent again.
        val temp = langA
        langA = langB
        langB = temp
        saveLanguages()
        autoTranslate()
    }

    private fun saveLanguages() {
        // Every change goes through here, so the panel and the stored codes always agree.
        screen.showLanguagePair(langA, langB)
        prefs.edit()
            .putString("langA", langA.code)
            .putString("langB", langB.code)
            .apply()
    }

    private fun maybeWarmUp() {
        val now = SystemClock.elapsedRealtime()
        // Warm-up runs at most once per minute: a resume at 100000 ms after one at 70000 ms is
        // skipped; since the field starts at 0, the first call is skipped only if the clock reads
        // under a minute.
        if (now - lastWarmUpTime < 60_000L) return
        lastWarmUpTime = now
        thread { LiveSession.warmUp() }
    }

    // ── Dialogs ──────────────────────────────────
    private fun handlePairIntent(intent: Intent?) {
        val data: Uri? = intent?.data
        // Only a URI with the expected scheme and the host pair is handled; everything else is
        // ignored.
        if (data == null || data.scheme != "dimmitr" || data.host != "pair") return
        val code = data.getQueryParameter("code")?.trim().orEmpty()
        // The data is removed before the dialog opens, and an empty code after trimming shows
        // nothing.
        intent?.data = null
        if (code.isNotEmpty()) showPairDialog(code)
    }

    private fun showDialog(builder: AlertDialog.Builder) {
        // Only one tracked dialog exists at a time; the old one is dismissed and all tracking
        // fields are reset, and each caller sets its own field after this returns.
        dialog?.dismiss()
        editIndex = null
        editText = null
        pendingPairCode = null
        dialog = builder.show()
    }

    private fun showEditDialog(initial: String, onSave: (String) -> Unit) {
        // The cursor is placed after the last character of the initial text.
        val input = EditText(this).apply {
            setText(initial)
            setSelection(text.length)
        }
        // Converts 16 dp to pixels, for example 32 px at density 2.0, giving 32 px at the sides
        // and 16 px on top.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.edit_title)
            .setView(container)
            .setPositiveButton(R.string.edit_save) { _, _ ->
                val value = input.text.toString().trim()
                // The saved text is trimmed, and empty input closes the dialog without saving.
                if (value.isNotEmpty()) onSave(value)
            }
            .setNegativeButton(R.string.btn_cancel, null)
        showDialog(builder)
        editText = input
    }

    private fun showPairDialog(code: String) {
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.settings_pair_title)
            .setMessage(getString(R.string.settings_pair_message, code))
            .setPositiveButton(R.string.btn_connect) { _, _ -> pairDevice(code) }
            .setNegativeButton(R.string.btn_cancel, null)
        showDialog(builder)
        // Stored after showDialog, which would otherwise reset it, so a rotation can show the
        // dialog again.
        pendingPairCode = code
    }

    private fun restoreDialogs(savedInstanceState: Bundle?) {
        savedInstanceState?.let { saved ->
            saved.getString("pairCode")?.let { showPairDialog(it) }
            if (saved.containsKey("editIdx")) editEntry(
                saved.getInt("editIdx"),
                saved.getString("editText")
            )
        }
    }

    private fun showPermissionSettingsDialog() {
        // This dialog is not kept in the dialog field, so it is neither dismissed in onDestroy nor
        // restored after rotation; any error from opening the settings screen is caught and the
        // dialog just closes.
        AlertDialog.Builder(this)
            .setMessage(R.string.perm_mic_title)
            .setPositiveButton(R.string.perm_open_settings) { _, _ ->
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                    )
                } catch (_: Throwable) {
                }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun showMicPrompt() {
        // Called from SessionHolder's callback, so it checks that the activity can still show a
        // window.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setMessage(R.string.voice_mic_disconnected_message)
            .setPositiveButton(R.string.nav_settings) { _, _ ->
                startActivity(
                    Intent(
                        this,
                        SettingsActivity::class.java
                    )
                )
            }
            .setNegativeButton(R.string.btn_not_now, null)
            .show()
    }

    // ── Account ──────────────────────────────────
    private fun pairDevice(code: String) {
        toast(getString(R.string.pair_connecting))
        thread {
            // The call runs off the main thread and any exception is captured in the result;
            // device info is logged only after a success.
            val result = runCatching {
                AuthSession.INSTANCE.pairDevice(prefs, deviceId, code)
            }
            if (result.isSuccess) logDeviceInfoOnce()
            mainHandler.post {
                result.onSuccess {
                    // A blank result from pairing is shown as a dash in the success message.
                    toast(getString(R.string.pair_ok, it.ifBlank { "—" }))
                }
                result.onFailure { toast(getString(AuthSession.INSTANCE.classifyError(it))) }
            }
        }
    }

    private fun refreshAccessToken(force: Boolean) {
        thread {
            // Both the refresh and the device-info check run on a worker thread; the device-info
            // callback posts back to the main thread.
            AuthSession.INSTANCE.refreshAccessToken(prefs, deviceId, force)
            logDeviceInfoOnce()
        }
    }

    private fun saveQuota(quota: JSONObject) {
        // A server object without quotaUsed leaves the stored quota untouched; missing fields fall
        // back to zero, anon or an empty string.
        if (!quota.has("quotaUsed")) return
        prefs.edit()
            .putFloat("quotaUsedMin", quota.optDouble("quotaUsed", 0.0).toFloat())
            .putInt("quotaLimitMin", quota.optInt("quotaLimit", 0))
            .putFloat("premiumMin", quota.optDouble("premiumMinutesLeft", 0.0).toFloat())
            .putString("tier", quota.optString("tier", "anon"))
            .putString("bucket", quota.optString("bucket", ""))
            .apply()
    }

    // ── Helpers ──────────────────────────────────
    private fun stringFor(reason: String, detail: String? = null): String =
        getString(ErrorMessageMapper.INSTANCE.messageFor(reason, detail))

    private fun applyOutcome(decision: DecisionMaker.Decision, message: String) {
        // Each flag of the decision maps to one action here, with the message shown only when
        // showApply is set.
        if (decision.toast) screen.hideResults()
        if (decision.hideOld) screen.setInputChangedHintVisible(screen.text.isNotBlank())
        if (decision.showApply) toast(message)
    }

    private fun createDeviceId(): String =
        UUID.randomUUID().toString().also {
            prefs.edit()
                .putString("deviceId", it)
                .apply()
        }

    private fun logDeviceInfoOnce() {
        // This is called from worker threads, so the logging it triggers is posted to the main
        // handler.
        deviceInfoOnce.send(AuthSession.INSTANCE.isAccessValid(prefs)) {
            mainHandler.post { logDeviceInfo() }
        }
    }

    private fun logDeviceInfo() {
        // The history size is read at logging time.
        diag.logDeviceInfo("1.68 (78)", store.history.size)
    }

    private fun toggleSession() {
        // While the update gate blocks, a tap shows its dialog instead of starting or stopping
        // recording.
        if (gate.isBlocking()) {
            gate.showBlockDialog()
            return
        }
        session.onMicTap()
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private fun showTranslation(entry: Exchange) {
        // Only the shown entry changes here; callers that need it update lastQuery and
        // lastSignature themselves.
        currentTranslation = entry
        screen.showHistoryEntry(entry)
    }

    private fun clearResult() {
        // Resets the shown entry and both comparison fields, so the next non-blank text always
        // counts as new, and drops any pending request.
        currentTranslation = null
        lastQuery = null
        lastSignature = ""
        mainHandler.removeCallbacks(debounceRunnable)
        screen.clearAll()
    }

    // Order-independent key of the selected language pair.
    private fun currentSignature(): String =
        listOf(langA.code, langB.code).sorted().joinToString(",")

    private fun focusInputIfIdle() {
        // Focus is given only while idle and while the panel is visible.
        if (session.state != State.IDLE) return
        if (screen.isPanelVisible()) screen.focusInput()
    }

    private fun clearAndFocusInput() {
        // Clearing is refused during recording, so the live result is not wiped.
        if (session.state != State.IDLE) return
        clearResult()
        focusInputIfIdle()
    }

    companion object

    /**
     * Keeps the diagnostics logger, speech ports and session keeper alive across
     * configuration changes; the activity is only held weakly.
     */
    class SessionHolder : ViewModel() {
        /**
         * Set in setup and shared by each activity instance that attaches to this holder.
         */
        lateinit var diag: DiagnosticsLogger
        lateinit var ports: SpeechSession
        lateinit var keeper: ScreenController

        /**
         * Volatile makes a reference written by the setter visible to reads on other threads.
         */
        @Volatile
        private var ref: WeakReference<MainActivity?> = WeakReference(null)

        var activity: MainActivity?
            get() = ref.get()
            set(value) {
                ref = WeakReference(value)
            }

        /**
         * setup assigns keeper last, so an initialised keeper means all three fields are set.
         */
        fun hasKeeper(): Boolean = this::keeper.isInitialized

        fun setup(app: Context, prefs: SharedPreferences, deviceId: String) {
            diag = DiagnosticsLogger(app, null)
            val holder = this
            // The callbacks use the live activity when there is one; otherwise the languages come
            // from preferences and the forced token refresh runs on its own thread, while the mic
            // prompt is skipped.
            ports = SpeechSession(
                app,
                prefs,
                diag,
                deviceId,
                {
                    holder.activity?.let { it.langA to it.langB } ?: (
                            LanguageCatalog.findByCode(prefs.getString("langA", "ru")) to
                                    LanguageCatalog.findByCode(prefs.getString("langB", "vi"))
                            )
                },
                {
                    holder.activity?.refreshAccessToken(true)
                        ?: thread { AuthSession.INSTANCE.refreshAccessToken(prefs, deviceId, true) }
                },
                { holder.activity?.showMicPrompt() },
            )
            // The keeper wraps the ports, and its machine becomes the activity's session.
            keeper = ScreenController(ports)
        }

        override fun onCleared() {
            // Clearing the reference and resetting the keeper stops the session from calling into
            // a finished screen.
            activity = null
            if (hasKeeper()) keeper.reset()
        }
    }
}
