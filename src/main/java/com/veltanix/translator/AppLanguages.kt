package com.veltanix.translator

// Interface languages shown in the in-app picker. Flag first, then the
// language name in English and in its OWN language (in its own script where
// it has one) so it's findable either way.
object AppLanguages {
    /**
     * Each entry is tag first, then flag, English name and native name. Tags are bare two-letter
     * codes with no region part, and byTag matches them literally.
     */
    val ALL = listOf(
        UiLang("en", "\uD83C\uDDEC\uD83C\uDDE7", "English", "English"),
        UiLang("ru", "\uD83C\uDDF7\uD83C\uDDFA", "Russian", "Русский"),
        UiLang("vi", "\uD83C\uDDFB\uD83C\uDDF3", "Vietnamese", "Tiếng Việt"),
        UiLang("ko", "\uD83C\uDDF0\uD83C\uDDF7", "Korean", "한국어"),
        UiLang("zh", "\uD83C\uDDE8\uD83C\uDDF3", "Chinese", "中文"),
        UiLang("ja", "\uD83C\uDDEF\uD83C\uDDF5", "Japanese", "日本語"),
        UiLang("es", "\uD83C\uDDEA\uD83C\uDDF8", "Spanish", "Español"),
        UiLang("fr", "\uD83C\uDDEB\uD83C\uDDF7", "French", "Français"),
        UiLang("de", "\uD83C\uDDE9\uD83C\uDDEA", "German", "Deutsch"),
        UiLang("it", "\uD83C\uDDEE\uD83C\uDDF9", "Italian", "Italiano"),
        UiLang("pt", "\uD83C\uDDF5\uD83C\uDDF9", "Portuguese", "Português"),
        UiLang("tr", "\uD83C\uDDF9\uD83C\uDDF7", "Turkish", "Türkçe"),
        UiLang("th", "\uD83C\uDDF9\uD83C\uDDED", "Thai", "ไทย"),
        UiLang("id", "\uD83C\uDDEE\uD83C\uDDE9", "Indonesian", "Bahasa Indonesia"),
        UiLang("ar", "\uD83C\uDDF8\uD83C\uDDE6", "Arabic", "العربية"),
        UiLang("hi", "\uD83C\uDDEE\uD83C\uDDF3", "Hindi", "हिन्दी"),
        UiLang("ne", "\uD83C\uDDF3\uD83C\uDDF5", "Nepali", "नेपाली"),
        UiLang("kk", "\uD83C\uDDF0\uD83C\uDDFF", "Kazakh", "Қазақша"),
        UiLang("ky", "\uD83C\uDDF0\uD83C\uDDEC", "Kyrgyz", "Кыргызча"),
    )
    /**
     * This is an exact, case-sensitive match. A region-qualified tag such as "pt-BR", an
     * upper-case tag or an unknown one returns null, so callers need their own fallback.
     */
    fun byTag(tag: String): UiLang? = ALL.firstOrNull { it.tag == tag }
}
