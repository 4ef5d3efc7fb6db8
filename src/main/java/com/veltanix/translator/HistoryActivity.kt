/*
 * Shows stored exchanges newest first, passing each translation's read-aloud and copy actions to
 * the adapter as callbacks. onCreate must set up the store, speech controller and adapter before
 * refreshList runs, because refreshing reads the store and notifies the adapter. The history list
 * is mutated in place rather than replaced. Clearing asks for confirmation, then empties the store
 * and refreshes. The speech controller is shut down in onDestroy.
 */
package com.veltanix.translator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ListScreenBinding
import app.core.ResultsAdapter
import app.core.StringRes
import app.tts.TtsController

/**
 * Shows the saved translation history. Each entry offers read-aloud and
 * copy actions per translation; the whole history can be cleared.
 */
class HistoryActivity : AppCompatActivity() {

    private lateinit var binding: ListScreenBinding

    private lateinit var store: HistoryStore
    private lateinit var speaker: TtsController
    private lateinit var adapter: ResultsAdapter

    // Backing list shared with the adapter; refilled from the store on refresh.
    private val history = mutableListOf<Exchange>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ListScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        store = HistoryStore(this)

        val preferences = getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE)
        // Speech problems reported by the controller are shown as long toasts.
        speaker = TtsController(this, preferences, { reason -> showToast(reason) })

        adapter = ResultsAdapter(history, ::speak, ::copyToClipboard)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        binding.primaryButton.setOnClickListener {
            finish()
        }
        binding.secondaryButton.setOnClickListener { showClearDialog() }

        refreshList()
    }

    private fun showClearDialog() {
        // An empty list has nothing to clear, so no dialog is shown.
        if (adapter.itemCount == 0) return
        AlertDialog.Builder(this)
            .setMessage(StringRes.clearHistoryConfirm)
            .setPositiveButton(StringRes.clearHistory) { _, _ -> clearHistory() }
            .setNegativeButton(StringRes.cancel, null)
            .show()
    }

    private fun clearHistory() {
        store.clear()
        refreshList()
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the text is what gets pasted; "veltanix" is the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText("veltanix", text))
        Toast.makeText(this, StringRes.copied, Toast.LENGTH_SHORT).show()
    }

    private fun refreshList() {
        history.clear()
        // The store's order is reversed for display, so stored [A, B, C] shows as C, B, A, and
        // scrolling to position 0 shows the last stored entry.
        history.addAll(store.history.reversed())
        // A full notify is used because the list is emptied and refilled instead of diffed.
        adapter.notifyDataSetChanged()
        // The empty-state view is only visible when there is no history.
        binding.titleView.setVisibility(if (history.isEmpty()) View.VISIBLE else View.GONE)
        binding.recyclerView.scrollToPosition(0)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun speak(text: String, code: String) {
        // The code may be empty for a language that LanguageCatalog did not recognize when the
        // exchange was built.
        speaker.toggleSpeak(text, code)
    }

    override fun onDestroy() {
        speaker.shutdown()
        super.onDestroy()
    }
}
