/*
 * Shows saved translation exchanges as RecyclerView rows, each with the source text and up to two
 * translations. Every block has speak and copy buttons that pass its text, and for speaking its
 * language code, to the callbacks given to the constructor. Rows are built through view binding
 * and filled in onBindViewHolder from the fixed items list.
 */
package com.veltanix.translator

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.veltanix.translator.databinding.ItemExchangeBinding

class ExchangeAdapter(
    private val items: List<Exchange>,
    private val onSpeak: (text: String, code: String) -> Unit,
    private val onCopy: (text: String) -> Unit
) : RecyclerView.Adapter<ExchangeAdapter.VH>() {

    inner class VH(val b: ItemExchangeBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemExchangeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ex = items[position]
        // getOrNull lets an exchange with zero or one translation bind without throwing, and any
        // third or later translation is never shown.
        val t1 = ex.translations.getOrNull(0)
        val t2 = ex.translations.getOrNull(1)
        val c = holder.b.root.context
        with(holder.b) {
            // source
            tvSrcLang.text = Languages.displayName(c, ex.srcCode, ex.srcLabel)
            tvSrcText.text = ex.original
            btnSrcSpeak.setOnClickListener { onSpeak(ex.original, ex.srcCode) }
            btnSrcCopy.setOnClickListener { onCopy(ex.original) }

            // first translation
            tvDstLang.text = t1?.let { Languages.displayName(c, it.code, it.label) } ?: ""
            tvDstText.text = t1?.text ?: ""
            // With no first translation the buttons still get listeners, but a tap does nothing.
            btnDstSpeak.setOnClickListener { t1?.let { onSpeak(it.text, it.code) } }
            btnDstCopy.setOnClickListener { t1?.let { onCopy(it.text) } }

            // optional second translation
            if (t2 != null) {
                tvDst2Lang.text = Languages.displayName(c, t2.code, t2.label)
                tvDst2Text.text = t2.text
                btnDst2Speak.setOnClickListener { onSpeak(t2.text, t2.code) }
                btnDst2Copy.setOnClickListener { onCopy(t2.text) }
                // Visibility is set in both branches because holders are reused, so a row that
                // once showed a second block would otherwise keep showing it for a
                // single-translation exchange.
                dstDivider2.visibility = View.VISIBLE
                dstBlock2.visibility = View.VISIBLE
            } else {
                dstDivider2.visibility = View.GONE
                dstBlock2.visibility = View.GONE
            }
        }
    }
}
