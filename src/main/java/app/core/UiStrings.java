package app.core;

/**
 * String resource ids of the translation languages' names, read by LanguageCatalog.getNameResId.
 */
public abstract class UiStrings {
    public static int LANG_AR = com.veltanix.translator.R.string.lang_ar;
    public static int LANG_DE = com.veltanix.translator.R.string.lang_de;
    public static int LANG_EN = com.veltanix.translator.R.string.lang_en;
    public static int LANG_ES = com.veltanix.translator.R.string.lang_es;
    public static int LANG_FR = com.veltanix.translator.R.string.lang_fr;
    public static int LANG_HI = com.veltanix.translator.R.string.lang_hi;
    public static int LANG_ID = com.veltanix.translator.R.string.lang_id;
    public static int LANG_IT = com.veltanix.translator.R.string.lang_it;
    public static int LANG_JA = com.veltanix.translator.R.string.lang_ja;
    public static int LANG_KK = com.veltanix.translator.R.string.lang_kk;
    public static int LANG_KO = com.veltanix.translator.R.string.lang_ko;
    public static int LANG_KY = com.veltanix.translator.R.string.lang_ky;
    public static int LANG_NE = com.veltanix.translator.R.string.lang_ne;
    public static int LANG_PT = com.veltanix.translator.R.string.lang_pt;
    public static int LANG_RU = com.veltanix.translator.R.string.lang_ru;
    public static int LANG_TH = com.veltanix.translator.R.string.lang_th;
    public static int LANG_TR = com.veltanix.translator.R.string.lang_tr;
    public static int LANG_VI = com.veltanix.translator.R.string.lang_vi;
    public static int LANG_ZH = com.veltanix.translator.R.string.lang_zh;
}
