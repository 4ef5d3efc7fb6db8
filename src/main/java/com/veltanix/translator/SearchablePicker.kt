package com.veltanix.translator

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import java.util.Locale

/**
 * Single-choice list dialog with a "type to filter" search box above the list.
 * Each entry can be matched by any of its search terms (e.g. English name and
 * autonym), so either spelling finds the row.
 *
 * Matching is case-insensitive (lowercased with Locale.ROOT) and accent-sensitive.
 */
object SearchablePicker {

    data class Item(
        val label: String,
        // Every substring that should make this entry match, e.g. [english, autonym] —
        // matched with "any" semantics, so typing either spelling finds the row.
        val terms: List<String>,
    )

    fun show(
        ctx: Context,
        title: String,
        searchHint: String,
        items: List<Item>,
        onPick: (originalIndex: Int) -> Unit,
    ) {
        val density = ctx.resources.displayMetrics.density
        val search = EditText(ctx).apply {
            hint = searchHint
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        val list = ListView(ctx)
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // No bottom padding, so the list runs down to the dialog's buttons.
            setPadding(dp(density, 20), dp(density, 8), dp(density, 20), 0)
            addView(
                search,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(
                list,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(density, 380),
                ),
            )
        }

        // matchedIndices/matchedLabels are cleared and refilled in place (never
        // reassigned) so the adapter keeps working on the same list.
        val matchedIndices = ArrayList<Int>()
        val matchedLabels = ArrayList<String>()
        val adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, matchedLabels)
        list.adapter = adapter

        fun applyFilter(query: String) {
            val q = query.trim().lowercase(Locale.ROOT)
            matchedIndices.clear()
            matchedLabels.clear()
            items.forEachIndexed { idx, item ->
                if (q.isEmpty() || item.terms.any { it.lowercase(Locale.ROOT).contains(q) }) {
                    matchedIndices.add(idx)
                    matchedLabels.add(item.label)
                }
            }
            // Notify only after both lists are refilled, so the adapter never sees labels and
            // indices of different lengths.
            adapter.notifyDataSetChanged()
        }
        /**
         * An empty query matches every item, so the dialog opens with the full list in its
         * original order.
         */
        applyFilter("")

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(body)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        /**
         * position indexes the filtered rows, so it is mapped back through matchedIndices and
         * onPick always receives the index into items.
         */
        list.setOnItemClickListener { _, _, position, _ ->
            onPick(matchedIndices[position])
            dialog.dismiss()
        }

        // Re-filter after every edit of the search box.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = applyFilter(s?.toString() ?: "")
        })

        dialog.show()
    }

    /**
     * Truncates rather than rounds; for example, 380 dp at density 2.75 gives 1045 px.
     */
    private fun dp(density: Float, v: Int): Int = (v * density).toInt()
}
