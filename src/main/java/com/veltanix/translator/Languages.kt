package com.veltanix.translator

import android.content.Context
import java.util.Locale

/**
 * Единый источник языков и их локализованных названий.
 */
object Languages {

    val ALL: List<Lang> = listOf(
        Lang("ru", "🇷🇺", "Русский", "Русский", "русский", Locale("ru")),
        Lang("kk", "🇰🇿", "Казахский", "Қазақша", "казахский", Locale("kk")),
        Lang("ky", "🇰🇬", "Киргизский", "Кыргызча", "киргизский", Locale("ky")),
        Lang("en", "🇬🇧", "Английский", "English", "английский", Locale.ENGLISH),
        Lang("vi", "🇻🇳", "Вьетнамский", "Tiếng Việt", "вьетнамский", Locale("vi")),
        Lang("es", "🇪🇸", "Испанский", "Español", "испанский", Locale("es")),
        Lang("zh", "🇨🇳", "Китайский", "中文", "китайский", Locale.CHINESE),
        Lang("th", "🇹🇭", "Тайский", "ไทย", "тайский", Locale("th")),
        Lang("fr", "🇫🇷", "Французский", "Français", "французский", Locale.FRENCH),
        Lang("de", "🇩🇪", "Немецкий", "Deutsch", "немецкий", Locale.GERMAN),
        Lang("it", "🇮🇹", "Итальянский", "Italiano", "итальянский", Locale.ITALIAN),
        Lang("pt", "🇵🇹", "Португальский", "Português", "португальский", Locale("pt")),
        Lang("ja", "🇯🇵", "Японский", "日本語", "японский", Locale.JAPANESE),
        Lang("ko", "🇰🇷", "Корейский", "한국어", "корейский", Locale.KOREAN),
        Lang("tr", "🇹🇷", "Турецкий", "Türkçe", "турецкий", Locale("tr")),
        Lang("id", "🇮🇩", "Индонезийский", "Bahasa Indonesia", "индонезийский", Locale("id")),
        Lang("ar", "🇸🇦", "Арабский", "العربية", "арабский", Locale("ar")),
        Lang("hi", "🇮🇳", "Хинди", "हिन्दी", "хинди", Locale("hi")),
        Lang("ne", "🇳🇵", "Непальский", "नेपाली", "непальский", Locale("ne")),
    )

    /**
     * Unknown or null codes fall back to ALL[0], so the first entry of ALL is the default
     * language.
     */
    fun byCode(code: String?): Lang = ALL.firstOrNull { it.code == code } ?: ALL[0]

    // ── Локализованные названия: строковый ресурс по коду языка ──
    fun nameRes(code: String): Int = when (code) {
        "kk" -> R.string.lang_kk
        "ky" -> R.string.lang_ky
        "en" -> R.string.lang_en
        "vi" -> R.string.lang_vi
        "es" -> R.string.lang_es
        "zh" -> R.string.lang_zh
        "th" -> R.string.lang_th
        "ru" -> R.string.lang_ru
        "fr" -> R.string.lang_fr
        "de" -> R.string.lang_de
        "it" -> R.string.lang_it
        "pt" -> R.string.lang_pt
        "ja" -> R.string.lang_ja
        "ko" -> R.string.lang_ko
        "tr" -> R.string.lang_tr
        "id" -> R.string.lang_id
        "ar" -> R.string.lang_ar
        "hi" -> R.string.lang_hi
        "ne" -> R.string.lang_ne
        else -> R.string.lang_en
    }

    /** Название языка на языке АКТИВНОЙ локали (строки из values-XX/). */
    fun displayName(context: Context, code: String, fallback: String): String =
        ALL.find { it.code == code }?.let { context.getString(nameRes(code)) } ?: fallback

    /**
     * Разобрать свободный текст (например "русский") в Lang. Сначала точное
     * совпадение по слову для AI-скина / ISO-коду / русскому названию /
     * родному названию (без учёта регистра), затем фолбэк по вхождению слова
     * для AI-скина.
     */
    fun resolve(name: String?): Lang? {
        // Null is treated like blank text, and blank text resolves to null rather than a default.
        val raw = (name ?: "").trim().lowercase()
        if (raw.isEmpty()) return null
        // Prompt words and codes are stored in lowercase, so only the ru and native names need
        // lowercasing; lowercase() leaves scripts without case unchanged.
        ALL.firstOrNull { l ->
            raw == l.prompt || raw == l.code ||
            raw == l.ru.lowercase() || raw == l.native.lowercase()
        }?.let { return it }
        // Substring fallback: text such as "на немецкий" gives de. When several prompt words
        // occur, the earliest language in ALL wins.
        return ALL.firstOrNull { l -> raw.contains(l.prompt) || raw.contains(l.prompt) }
    }

    /**
     * По тексту определить, какой из двух языков (a или b) в нём упомянут.
     * Пустой текст → a, ничего не найдено → b.
     */
    fun matchPrompt(name: String?, a: Lang, b: Lang): Lang {
        val raw = (name ?: "").trim().lowercase()
        if (raw.isEmpty()) return a
        // Prompt words are checked for both languages before the looser native-name and code
        // checks. Two-letter codes can match inside unrelated words, so they are tried last.
        if (raw.contains(a.prompt)) return a
        if (raw.contains(b.prompt)) return b
        // Only a needs the extra checks, because anything left unmatched already becomes b.
        if (raw.contains(a.native.lowercase()) || raw.contains(a.code)) return a
        return b // не определили → b
    }
}
