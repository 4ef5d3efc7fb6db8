/*
 * Maps field names to int identifiers, one public static field each, for other code to read by
 * name; the class has no methods and no state beyond these fields. Every value has 0x7f03 as its
 * upper 16 bits and repeats the field's hex suffix as its lower 16 bits, so entry038c is
 * 0x7f03038c.
 */
package app.resources;

/**
 * Declared abstract with no constructor, so it cannot be instantiated directly and serves only as
 * a holder for its static fields.
 */
public abstract class AttrIds {

    public static int entry038c = 0x7f03038c;

    public static int entry038e = 0x7f03038e;

    public static int entry03a2 = 0x7f0303a2;

    public static int entry03b3 = 0x7f0303b3;

    public static int entry0414 = 0x7f030414;

    public static int entry041f = 0x7f03041f;

    public static int entry0442 = 0x7f030442;

    public static int entry045e = 0x7f03045e;

    public static int entry045f = 0x7f03045f;

    public static int entry04c3 = 0x7f0304c3;

    public static int entry04e5 = 0x7f0304e5;

    public static int entry0567 = 0x7f030567;

    /**
     * Declaration order is not numeric, since entry007f follows entry0567; lookups go by field
     * name, so reordering the fields changes nothing.
     */
    public static int entry007f = 0x7f03007f;

    public static int entry00d4 = 0x7f0300d4;

    public static int entry0115 = 0x7f030115;

    public static int entry0125 = 0x7f030125;

    public static int entry012b = 0x7f03012b;

    public static int entry016f = 0x7f03016f;

    public static int entry01bd = 0x7f0301bd;

    public static int entry01be = 0x7f0301be;

    public static int entry01bf = 0x7f0301bf;

    public static int entry028b = 0x7f03028b;

    public static int entry028c = 0x7f03028c;

    public static int entry032c = 0x7f03032c;

    public static int entry032d = 0x7f03032d;

    public static int entry033b = 0x7f03033b;

    public static int entry0343 = 0x7f030343;

    public static int entry0346 = 0x7f030346;

    public static int entry0350 = 0x7f030350;

    public static int entry0357 = 0x7f030357;

    public static int entry036e = 0x7f03036e;

    public static int entry037c = 0x7f03037c;

    public static int entry0380 = 0x7f030380;

    public static int entry0382 = 0x7f030382;

    public static int entry0384 = 0x7f030384;

    public static int entry0385 = 0x7f030385;

    public static int entry0386 = 0x7f030386;

    public static int entry038b = 0x7f03038b;
}
