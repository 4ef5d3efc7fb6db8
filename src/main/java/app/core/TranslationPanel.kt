/*
 * Drives the views of a recording and translation screen through a view binding, with no logic of
 * its own beyond choosing what to show. Recording state switches the header, mic button, progress
 * bar and keep-screen-on flag, and timer ticks feed the waveform and the elapsed-time label.
 * Translation results fill a source-language label and up to two translation rows, either in a
 * dimmed layout (showTranslations) or a full one with navigation and copy buttons
 * (showTranslationResult). Programmatic edits to the input go through setInputTextSilently so that
 * text listeners can check settingText and ignore them.
 */
package app.core

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.binding.WaveformScreenBinding
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.livespeech.LiveSpeechSession.State as RecordingState
import com.veltanix.translator.Exchange
import com.veltanix.translator.R
import java.util.Locale

class TranslationPanel(
    ctx: Context,
    b: WaveformScreenBinding,
) {
    private val context: Context = ctx
    private val binding: WaveformScreenBinding = b
    /**
     * Looked up from the context on every access rather than stored.
     */
    private val imeManager: InputMethodManager
        get() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    /**
     * -1 matches no real second, so the first tick after a reset always rewrites the label.
     */
    private var lastElapsedSeconds = -1L

    /** True while the input text is being replaced programmatically. */
    var settingText = false
        private set
    /**
     * Written by applyDimmedLayout; assigning it from outside changes no view.
     */
    var dimmed = false
    /**
     * Kept so showPlaceholder can cancel a running pulse before showing new text.
     */
    private var alphaAnim: ObjectAnimator? = null

    /**
     * Replaces only the spoken label of the long-click action on these three buttons with the
     * similar-words string.
     */
    init {
        val tt = context.getString(R.string.tt_similar_words)
        for (button in arrayOf(binding.forwardButton, binding.pauseButton, binding.stopButton))
            ViewCompat.replaceAccessibilityAction(button, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK, tt, null)
    }

    fun isPanelVisible(): Boolean = binding.scrollView.visibility == View.VISIBLE

    fun setRecordingState(state: RecordingState) {
        // The screen stays on in both RECORDING and WAITING.
        binding.root.keepScreenOn = state != RecordingState.IDLE
        binding.header.visibility = if (SizeMode.isVisibleFor(state)) View.VISIBLE else View.INVISIBLE
        binding.shareButton.contentDescription = context.getString(SizeMode.descriptionRes(state))
        applyRecordingState(state)
    }

    fun updateRecordingTimer(level: Float, colorLevel: Int, elapsedSeconds: Long) {
        binding.waveformView.addSample(level, colorLevel)
        // Every sample reaches the waveform, but the label is written only when the whole second
        // changes; ticks at 3 and again at 3 cause one write.
        if (elapsedSeconds != lastElapsedSeconds) {
            lastElapsedSeconds = elapsedSeconds
            binding.titleView.text = formatDuration(elapsedSeconds)
        }
    }

    fun clearInputFocus() {
        binding.inputField.clearFocus()
    }

    /**
     * Names go through findByQuery; when no language matches, an empty code and the raw name are
     * passed to localizedName. The layout ends dimmed, which hides forward, rewind and the four
     * action buttons, and the copy button is left as it was.
     */
    fun showTranslations(original: String, sourceName: String, translations: List<Pair<String, String>>) {
        setInputTextSilently(original)
        binding.inputField.clearFocus()
        val lang = LanguageCatalog.findByQuery(sourceName)
        binding.labelView.text = LanguageCatalog.localizedName(context, lang?.code ?: "", lang?.nativeName ?: sourceName)
        binding.labelView.visibility = View.VISIBLE
        binding.errorView.visibility = View.GONE

        // With an empty list, panelLayout keeps whatever visibility it already had.
        translations.getOrNull(0)?.let { pair ->
            val lang0 = LanguageCatalog.findByQuery(pair.first)
            binding.originalView.text = LanguageCatalog.localizedName(context, lang0?.code ?: "", lang0?.nativeName ?: pair.first)
            binding.infoView.text = pair.second
            binding.panelLayout.visibility = View.VISIBLE
        }

        translations.getOrNull(1)?.let { pair ->
            val lang1 = LanguageCatalog.findByQuery(pair.first)
            binding.translatedView.text = LanguageCatalog.localizedName(context, lang1?.code ?: "", lang1?.nativeName ?: pair.first)
            binding.noteView.text = pair.second
        }

        // Two or more pairs show the divider and the lower controls; any pair past the second is
        // ignored.
        setBottomRowsVisible(translations.size > 1)
        applyDimmedLayout(true)
        binding.scrollView.visibility = View.VISIBLE
    }

    fun hidePanel() {
        binding.scrollView.visibility = View.GONE
        binding.copyButton.visibility = View.GONE
    }

    fun hideResults() {
        binding.labelView.visibility = View.GONE
        binding.forwardButton.visibility = View.GONE
        binding.rewindButton.visibility = View.GONE
        binding.panelLayout.visibility = View.GONE
    }

    /**
     * Undims first, then clears the text silently, leaving the scroll view visible but with every
     * result row hidden.
     */
    fun clearAll() {
        applyDimmedLayout(false)
        setInputTextSilently("")
        binding.labelView.visibility = View.GONE
        binding.forwardButton.visibility = View.GONE
        binding.rewindButton.visibility = View.GONE
        binding.errorView.visibility = View.GONE
        binding.panelLayout.visibility = View.GONE
        binding.copyButton.visibility = View.GONE
        binding.scrollView.visibility = View.VISIBLE
    }

    fun showHistoryEntry(e: Exchange) {
        setInputTextSilently(e.original)
        binding.inputField.clearFocus()
        showTranslationResult(e)
    }

    /**
     * A missing first translation blanks the upper row; a missing second one leaves the old lower
     * texts in place but hides them through setBottomRowsVisible.
     */
    fun showTranslationResult(e: Exchange) {
        applyDimmedLayout(false)
        binding.labelView.visibility = View.VISIBLE
        binding.forwardButton.visibility = View.VISIBLE
        binding.rewindButton.visibility = View.VISIBLE
        binding.labelView.text = LanguageCatalog.localizedName(context, e.srcCode, e.srcLabel)
        binding.errorView.visibility = View.GONE
        binding.panelLayout.visibility = View.VISIBLE
        val first = e.translations.getOrNull(0)
        binding.originalView.text = first?.let { LanguageCatalog.localizedName(context, it.code, it.label) } ?: ""
        binding.infoView.text = first?.text ?: ""
        val second = e.translations.getOrNull(1)
        if (second != null) {
            binding.translatedView.text = LanguageCatalog.localizedName(context, second.code, second.label)
            binding.noteView.text = second.text
        }
        setBottomRowsVisible(second != null)
        binding.scrollView.visibility = View.VISIBLE
        binding.copyButton.visibility = View.VISIBLE
    }

    fun focusInput() {
        binding.inputField.requestFocus()
        // Puts the cursor at the end, so 12 characters give selection 12; null text gives 0.
        binding.inputField.setSelection(binding.inputField.text?.length ?: 0)
        imeManager.showSoftInput(binding.inputField, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        imeManager.hideSoftInputFromWindow(binding.inputField.windowToken, 0)
    }

    val text: String get() = binding.inputField.text.toString()

    /**
     * Sizes come from the spec in dp and are rounded to pixels; at density 2.75, 12 dp becomes 33
     * px.
     */
    fun applySizeMode(size: Int) {
        val spec = SizeMode.sizeSpec(size)
        val d = context.resources.displayMetrics.density
        fun dp(v: Int) = Math.round(v * d)
        // Only top and bottom padding change here; start and end are kept.
        binding.containerLayout.setPaddingRelative(
            binding.containerLayout.paddingStart,
            dp(spec.paddingHorizontal),
            binding.containerLayout.paddingEnd,
            dp(spec.paddingHorizontal),
        )
        for (row in arrayOf(binding.header, binding.rightLayout)) {
            row.setPaddingRelative(row.paddingStart, dp(spec.paddingTop), row.paddingEnd, dp(spec.paddingBottom))
        }
        // Both buttons are made square at the spec's button size.
        for (btn in arrayOf(binding.shareButton, binding.deleteButton)) {
            btn.layoutParams = btn.layoutParams.apply { width = dp(spec.buttonSize); height = dp(spec.buttonSize) }
        }
        binding.leftLayout.layoutParams = binding.leftLayout.layoutParams.apply { height = dp(spec.buttonSize) }
        binding.waveformView.layoutParams = binding.waveformView.layoutParams.apply { height = dp(spec.waveformHeight) }
        // showLockBadge alone decides whether the time and badge views take space.
        val showExtra = spec.showLockBadge
        binding.timeView.visibility = if (showExtra) View.VISIBLE else View.GONE
        binding.badgeView.visibility = if (showExtra) View.VISIBLE else View.GONE
    }

    fun showLanguagePair(a: Lang, bLang: Lang) {
        // Each line is the lang_format string built from the flag and the localized language name.
        binding.durationView.text = context.getString(R.string.lang_format, a.flag, context.getString(LanguageCatalog.getNameResId(a.code)))
        binding.statusView.text = context.getString(R.string.lang_format, bLang.flag, context.getString(LanguageCatalog.getNameResId(bLang.code)))
    }

    /**
     * Icon, tint and accessibility state description all switch together on the flag.
     */
    fun setAutoSpeakActive(active: Boolean) {
        binding.swapButton.setImageResource(if (active) R.drawable.send_filled else R.drawable.ic_stop)
        binding.swapButton.setColorFilter(ContextCompat.getColor(context, if (active) R.color.translate_accent else R.color.text_muted), PorterDuff.Mode.SRC_IN)
        ViewCompat.setStateDescription(binding.swapButton, context.getString(SizeMode.autoSpeakDescriptionRes(active)))
    }

    fun setInputChangedHintVisible(visible: Boolean) {
        binding.errorView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showPlaceholder(text: String?, animate: Boolean = false) {
        // Any pulse is cancelled and alpha restored first, so a null or non-animated call never
        // leaves the view half faded.
        alphaAnim?.cancel()
        alphaAnim = null
        binding.sourceView.alpha = 1f
        if (text == null) {
            binding.sourceView.visibility = View.INVISIBLE
            return
        }
        binding.sourceView.text = text
        binding.sourceView.visibility = View.VISIBLE
        if (animate) {
            // Fades 1 to 0.3 in 550 ms and back, forever, until the next call cancels it.
            alphaAnim = ObjectAnimator.ofFloat(binding.sourceView, "alpha", 1f, 0.3f).apply {
                duration = 550
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
        }
    }

    /**
     * RECORDING leaves the share button's image and background as set by the earlier state.
     */
    private fun applyRecordingState(state: RecordingState) {
        when (state) {
            RecordingState.IDLE -> {
                binding.rightLayout.visibility = View.GONE
                binding.progressBar.visibility = View.GONE
                binding.shareButton.setBackgroundResource(R.drawable.circle_stroke_bg)
                binding.shareButton.setImageResource(R.drawable.ic_mic_bold)
            }
            RecordingState.RECORDING -> {
                binding.progressBar.visibility = View.GONE
                binding.waveformView.reset()
                // Reset together with the waveform so the first tick of a new take rewrites the
                // label.
                lastElapsedSeconds = -1L
                binding.titleView.text = formatDuration(0)
                binding.rightLayout.visibility = View.VISIBLE
            }
            RecordingState.WAITING -> {
                binding.rightLayout.visibility = View.GONE
                binding.shareButton.setBackgroundResource(R.drawable.circle_stroke_bg)
                // The mic icon is cleared while the progress bar spins over the button.
                binding.shareButton.setImageDrawable(null)
                binding.progressBar.visibility = View.VISIBLE
            }
        }
    }

    private fun setBottomRowsVisible(visible: Boolean) {
        val v = if (visible) View.VISIBLE else View.GONE
        binding.divider.visibility = v
        binding.controlsLayout.visibility = v
    }

    /**
     * INVISIBLE keeps the action buttons' space so the rows don't shift; forward and rewind are
     * only hidden here and never shown again on undim, which callers such as showTranslationResult
     * do themselves.
     */
    private fun applyDimmedLayout(dim: Boolean) {
        dimmed = dim
        val alpha = if (dim) 0.55f else 1f
        binding.inputField.alpha = alpha
        binding.infoView.alpha = alpha
        binding.noteView.alpha = alpha
        val buttonVisibility = if (dim) View.INVISIBLE else View.VISIBLE
        binding.pauseButton.visibility = buttonVisibility
        binding.playButton.visibility = buttonVisibility
        binding.stopButton.visibility = buttonVisibility
        binding.recordButton.visibility = buttonVisibility
        if (dim) {
            binding.forwardButton.visibility = View.GONE
            binding.rewindButton.visibility = View.GONE
        }
    }

    fun setInputTextSilently(text: String) {
        // setText notifies text watchers synchronously, so they see the flag set during the
        // change.
        settingText = true
        binding.inputField.setText(text)
        settingText = false
    }

    /** Formats a count of seconds as m:ss. */
    private fun formatDuration(seconds: Long): String = "%d:%02d".format(Locale.US, seconds / 60, seconds % 60)
}
