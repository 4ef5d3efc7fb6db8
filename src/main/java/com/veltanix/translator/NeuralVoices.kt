package com.veltanix.translator

import android.content.SharedPreferences

/**
 * Нейронные голоса: список, адреса моделей и выбор голоса на язык.
 */
object NeuralVoices {

    /**
     * id is both the model file name and the archive name, so zipUrl("ru_dmitri") ends in
     * "ru_dmitri.zip".
     */
    data class Voice(
        val id: String,          // имя файла модели: {langCode}_{name}
        val langCode: String,    // "ru", "vi", …
        val label: String,       // подпись: "Дмитрий ♂"
        val female: Boolean,
        val sizeMB: Int,         // размер модели, МБ
        val sid: Int = 0,
        val lengthScale: Float = 1f,
    )

    /**
     * URLs are built by plain concatenation, so this base must end with "/".
     */
    const val MODELS_BASE = "https://downloads.example/reports/veltanix-tts-models/"

    /**
     * byId returns the first match, so ids must stay unique. No id here equals SYSTEM, so
     * byId(SYSTEM) is null.
     */
    val ALL = listOf(
        Voice("ru_dmitri", "ru", "Дмитрий ♂", false, 66),
        Voice("ru_denis", "ru", "Денис ♂", false, 66),
        Voice("en_hfc_female", "en", "Hana ♀", true, 66),
        Voice("en_amy", "en", "Amy ♀", true, 66),
        Voice("en_cori", "en", "Cori ♀ · UK", true, 111),
        Voice("en_ryan", "en", "Ryan ♂", false, 111),
        Voice("vi_vais1000", "vi", "Mai ♀", true, 66),
        Voice("zh_huayan", "zh", "Huayan ♀", true, 66),
    )

    /** Языки, для которых есть нейронные голоса. */
    val LANGS: List<String> = listOf("ru", "en", "vi", "zh")

    /**
     * Returns an empty list for languages without neural voices.
     */
    fun forLang(code: String): List<Voice> = ALL.filter { it.langCode == code }
    fun byId(id: String?): Voice? = ALL.firstOrNull { it.id == id }

    /** Прямой URL zip-архива модели. */
    fun zipUrl(id: String): String = "$MODELS_BASE$id.zip"

    /** URL короткого mp3-образца голоса в папке samples/. */
    fun sampleUrl(id: String): String = "${MODELS_BASE}samples/$id.mp3"

    // ── выбор голоса на язык (SYSTEM — системный голос) ────────
    const val SYSTEM = "system"
    /**
     * The key is per language, e.g. "voice_ru". An unset key or a null value yields SYSTEM.
     */
    fun selectedFor(prefs: SharedPreferences, code: String): String =
        prefs.getString("voice_" + code, SYSTEM) ?: SYSTEM
    fun setSelected(prefs: SharedPreferences, code: String, voiceId: String) {
        // apply() writes asynchronously. Storing SYSTEM reverts the language to the system voice.
        prefs.edit().putString("voice_" + code, voiceId).apply()
    }
}
