package com.veltanix.translator

import java.util.Locale

/**
 * ExchangeStore uses native as the label when reading older single-translation entries.
 */
data class Lang(
    val code: String,      // language code
    val flag: String,
    val ru: String,        // Russian name
    val native: String,    // name in the language itself (stored in history)
    val prompt: String,
    val ttsLocale: Locale  // for TextToSpeech
)
