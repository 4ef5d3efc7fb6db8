package com.veltanix.translator

// UI display language: tag, flag emoji, English name and autonym.
data class UiLang(val tag: String, val flag: String, val english: String, val autonym: String) {
    /**
     * When the autonym equals the English name, it is shown once, not as "English (English)".
     */
    val label: String
        get() = if (autonym == english) "$flag  $english" else "$flag  $english ($autonym)"
}
