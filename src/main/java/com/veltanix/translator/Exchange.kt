package com.veltanix.translator

import app.core.LanguageCatalog
import app.core.Translation
import java.util.Locale

/**
 * One original phrase with its source language and all of its translations.
 * Language tags are stored alongside each string because the UI displays
 * them and needs the TTS code for read-aloud.
 */
data class Exchange(
    val original: String,
    val srcCode: String,
    val srcLabel: String,
    val translations: List<Translation>,
) {
    companion object {
        /**
         * Build an Exchange from the original text, its source language name and
         * (language name, translated text) pairs. Blank translations are skipped;
         * the original and the translations are trimmed.
         */
        fun create(original: String, sourceName: String, translations: List<Pair<String, String>>): Exchange {
            // Prefer a catalog entry; fall back to capitalizing the raw name,
            // or a dash when it is blank.
            val srcEntry = LanguageCatalog.findByQuery(sourceName)
            // Only the fallback is capitalized, so "german" becomes "German" and a blank name
            // becomes a dash; catalog names are used as they are. The name isn't trimmed, so "
            // german" keeps its space and stays lowercase.
            val srcLabelFormatted = srcEntry?.nativeName ?: sourceName.ifBlank { "\u2014" }.let {
                if (it.isNotEmpty()) it.substring(0, 1).uppercase(Locale.ROOT) + it.substring(1) else it
            }

            val processedTranslations = mutableListOf<Translation>()
            for ((tgtName, text) in translations) {
                // If every translation is blank, the Exchange has an empty translation list. The
                // order of the rest is kept.
                if (text.isBlank()) continue
                // A language the catalog doesn't know keeps its raw name as the
                // label and gets an empty code.
                val entry = LanguageCatalog.findByQuery(tgtName)
                val code = entry?.code ?: ""
                val label = entry?.nativeName ?: tgtName

                processedTranslations.add(Translation(code, label, text.trim()))
            }

            // An unknown source language gets an empty code while its label still falls back to
            // the name.
            return Exchange(
                original = original.trim(),
                srcCode = srcEntry?.code ?: "",
                srcLabel = srcLabelFormatted,
                translations = processedTranslations
            )
        }
    }
}
