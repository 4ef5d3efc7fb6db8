/*
 * Provides int identifiers as public static fields and nothing else. Each value carries 0x7f08 in
 * its upper 16 bits and its name's suffix in the lower 16. Renaming a field without changing its
 * value, or changing the value without renaming the field, breaks that match.
 */
package app.resources;

/**
 * Abstract with no declared constructor, so only the implicit one exists and the class is not
 * meant to be created; callers use the static fields directly.
 */
public abstract class DrawableIds {

    public static int entry014b = 0x7f08014b;

    public static int entry0152 = 0x7f080152;

    public static int entry0154 = 0x7f080154;

    public static int entry0158 = 0x7f080158;

    public static int entry01c1 = 0x7f0801c1;

    public static int entry01cd = 0x7f0801cd;

    public static int entry01ce = 0x7f0801ce;

    public static int entry0208 = 0x7f080208;

    public static int entry0209 = 0x7f080209;

    public static int entry020b = 0x7f08020b;

    public static int entry020c = 0x7f08020c;

    public static int entry020d = 0x7f08020d;

    public static int entry020e = 0x7f08020e;

    public static int entry020f = 0x7f08020f;

    public static int entry0210 = 0x7f080210;

    public static int entry022e = 0x7f08022e;

    /**
     * Here the suffixes drop back to 0x007a after reaching 0x022e; declaration order is not
     * sorted, but no value repeats.
     */
    public static int entry007a = 0x7f08007a;

    public static int entry0086 = 0x7f080086;

    public static int entry0088 = 0x7f080088;

    public static int entry0093 = 0x7f080093;

    public static int entry00ac = 0x7f0800ac;

    public static int entry00ad = 0x7f0800ad;

    public static int entry00e7 = 0x7f0800e7;

    public static int entry0103 = 0x7f080103;

    public static int entry0125 = 0x7f080125;

    public static int entry0126 = 0x7f080126;

    public static int entry0127 = 0x7f080127;

    public static int entry012a = 0x7f08012a;

    public static int entry012c = 0x7f08012c;

    public static int entry012d = 0x7f08012d;

    public static int entry012f = 0x7f08012f;

    public static int entry0136 = 0x7f080136;

    public static int entry013d = 0x7f08013d;

    public static int entry013f = 0x7f08013f;

    public static int entry0140 = 0x7f080140;

    public static int entry0141 = 0x7f080141;

    public static int entry0142 = 0x7f080142;

    public static int entry0144 = 0x7f080144;

    public static int entry0145 = 0x7f080145;

    public static int entry0146 = 0x7f080146;

    public static int entry0147 = 0x7f080147;

    public static int entry0148 = 0x7f080148;
}
