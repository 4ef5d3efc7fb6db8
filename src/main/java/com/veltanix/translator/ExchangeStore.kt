/*
 * Keeps the translation history in memory, loaded once at construction from a JSON array string in
 * private SharedPreferences. Every add, clear or updateLast rewrites the whole array. The parser
 * reads both the current multi-translation entries and an older single-translation format.
 */
package com.veltanix.translator

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class ExchangeStore(context: Context) {
    private val prefs = context.getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE)
    private val items = ArrayList<Exchange>()

    init {
        // If the stored JSON is malformed, loading stops at the failure, keeping the entries
        // already parsed and dropping the rest.
        runCatching {
            val arr = JSONArray(prefs.getString(KEY, "[]"))
            for (i in 0 until arr.length()) items.add(parse(arr.getJSONObject(i)))
        }
    }

    private fun parse(o: JSONObject): Exchange {
        // A "tr" key marks the current format, while older entries get their labels from the
        // native names of Languages.byCode.
        if (o.has("tr")) {
            val trArr = o.optJSONArray("tr") ?: JSONArray()
            val tr = buildList {
                for (j in 0 until trArr.length()) {
                    val x = trArr.getJSONObject(j)
                    add(Tr(x.optString("c"), x.optString("l"), x.optString("t")))
                }
            }
            return Exchange(o.optString("o"), o.optString("sc"), o.optString("sl"), tr)
        }
        // older single-translation entry format
        val src = o.optString("s"); val dst = o.optString("d")
        return Exchange(
            o.optString("o"), src, Languages.byCode(src).native,
            listOf(Tr(dst, Languages.byCode(dst).native, o.optString("t")))
        )
    }

    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    fun all(): List<Exchange> = items

    fun add(e: Exchange) {
        items.add(e)
        // With 200 stored entries, a new one makes 201, and index 0, the oldest, is removed.
        while (items.size > MAX) items.removeAt(0)
        persist()
    }

    fun clear() {
        items.clear()
        persist()
    }

    fun updateLast(e: Exchange) {
        if (items.isEmpty()) return
        items[items.size - 1] = e
        persist()
    }

    private fun persist() {
        val arr = JSONArray()
        items.forEach { ex ->
            val tr = JSONArray()
            ex.translations.forEach {
                tr.put(JSONObject().put("c", it.code).put("l", it.label).put("t", it.text))
            }
            arr.put(
                JSONObject().put("o", ex.original).put("sc", ex.srcCode).put("sl", ex.srcLabel)
                    .put("tr", tr)
            )
        }
        // apply() writes in the background, so the method returns before the write finishes.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "history"
        private const val MAX = 200
    }
}
