/*
 * Groups integer resource ids as public static ints, which any code can read or reassign because
 * none is final.
 */
package app.core;

public abstract class AnimRes {
    /**
     * The fields anima through animf are fixed literals and do not follow a rebuilt resource
     * table, unlike the layout fields read from R below.
     */
    public static int anima = 2131427356;
    public static int animb = 2131427357;
    public static int animc = 2131427358;
    public static int animd = 2131427359;
    public static int anime = 2131427360;
    public static int animf = 2131427379;
    public static int waveformScreen = com.veltanix.translator.R.layout.waveform_screen;
    public static int listScreen = com.veltanix.translator.R.layout.list_screen;
    public static int editorScreen = com.veltanix.translator.R.layout.editor_screen;
    public static int settingsScreen = com.veltanix.translator.R.layout.settings_screen;
    public static int footerBar = com.veltanix.translator.R.layout.footer_bar;
}
