/*
 * Gathers eighteen int identifiers with upper half 0x7f0b; each lower half repeats the field
 * name's suffix, so entry002e is 0x7f0b002e.
 */
package app.resources;

public abstract class LayoutIds {

    /**
     * Suffixes ascend in declaration order here, with gaps such as 0x0031 to 0x003f that have no
     * field.
     */
    public static int entry002e = 0x7f0b002e;

    public static int entry002f = 0x7f0b002f;

    public static int entry0030 = 0x7f0b0030;

    public static int entry0040 = 0x7f0b0040;

    public static int entry0041 = 0x7f0b0041;

    public static int entry0042 = 0x7f0b0042;

    public static int entry0044 = 0x7f0b0044;

    public static int entry0045 = 0x7f0b0045;

    public static int entry0046 = 0x7f0b0046;

    public static int entry004f = 0x7f0b004f;

    public static int entry0050 = 0x7f0b0050;

    public static int entry0051 = 0x7f0b0051;

    public static int entry0053 = 0x7f0b0053;

    public static int entry0055 = 0x7f0b0055;

    public static int entry0058 = 0x7f0b0058;

    public static int entry0059 = 0x7f0b0059;

    public static int entry005e = 0x7f0b005e;

    public static int entry005f = 0x7f0b005f;
}
