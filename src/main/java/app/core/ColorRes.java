/*
 * Exposes color resource ids as mutable static ints. The fields colora through colori are literal
 * values, while the named fields copy ids from the generated R class when ColorRes is first
 * initialized.
 */
package app.core;

public abstract class ColorRes {
    /**
     * These literals are not tied to R, so they keep their values whatever ids the resource build
     * assigns.
     */
    public static int colora = 2131034137;
    public static int colorb = 2131034158;
    public static int colorc = 2131034209;
    public static int colord = 2131035040;
    public static int colore = 2131035059;
    public static int colorf = 2131035066;
    public static int colorg = 2131035069;
    public static int colorh = 2131035070;
    public static int colori = 2131035071;
    /**
     * Code that picks one of the four waveform fields gets a resource id rather than a color, and
     * must resolve it through a Context.
     */
    public static int waveformLow = com.veltanix.translator.R.color.waveformLow;
    public static int waveformMid = com.veltanix.translator.R.color.waveformMid;
    public static int waveformHigh = com.veltanix.translator.R.color.waveformHigh;
    public static int waveformPeak = com.veltanix.translator.R.color.waveformPeak;
    public static int accent = com.veltanix.translator.R.color.accent;
    public static int textPrimary = com.veltanix.translator.R.color.textPrimary;
    public static int colorTitle = com.veltanix.translator.R.color.colorTitle;
    public static int colorPrimary = com.veltanix.translator.R.color.colorPrimary;
    public static int colorRowBackground = com.veltanix.translator.R.color.colorRowBackground;
    public static int colorSecondary = com.veltanix.translator.R.color.colorSecondary;
    public static int colorDivider = com.veltanix.translator.R.color.colorDivider;
}
