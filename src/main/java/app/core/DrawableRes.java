/*
 * Holds drawable resource ids as mutable static ints: five literal values plus the play and check
 * icons taken from R.
 */
package app.core;

public abstract class DrawableRes {
    public static int drawablea = 2131165313;
    public static int drawableb = 2131165339;
    public static int drawablec = 2131165354;
    public static int drawabled = 2131165364;
    public static int drawablee = 2131165365;
    public static int playIcon = com.veltanix.translator.R.drawable.play_icon;
    public static int checkIcon = com.veltanix.translator.R.drawable.check_icon;
}
