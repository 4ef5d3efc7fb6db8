package app.core;

/**
 * The fields are static but not final, so they are not compile-time constants and callers read the
 * current value.
 */
public abstract class ColorRes {
    public static int colora = 2131034137;
    public static int colorb = 2131034158;
    public static int colorc = 2131034209;
    public static int colord = 2131035040;
    public static int colore = 2131035059;
    public static int colorf = 2131035066;
    public static int colorg = 2131035069;
    public static int colorh = 2131035070;
    public static int colori = 2131035071;
}
