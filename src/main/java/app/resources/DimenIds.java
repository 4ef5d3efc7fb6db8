/*
 * Lists nine int identifiers read by name; each value is 0x7f07 in the upper half followed by the
 * field's own hex suffix, as in 0x7f070090.
 */
package app.resources;

public abstract class DimenIds {
	public static int entry0090 = 0x7f070090;

	public static int entry00c3 = 0x7f0700c3;

	public static int entry00c5 = 0x7f0700c5;

	public static int entry00cd = 0x7f0700cd;

	public static int entry00ce = 0x7f0700ce;

	public static int entry00cf = 0x7f0700cf;

	public static int entry00d8 = 0x7f0700d8;

	public static int entry00db = 0x7f0700db;

	public static int entry00f1 = 0x7f0700f1;
}
