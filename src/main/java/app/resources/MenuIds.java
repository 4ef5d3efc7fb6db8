/*
 * Declares int identifiers with upper half 0x7f0f, each lower half matching its field's suffix.
 * Names such as entry0050 also appear in LayoutIds and StringIds, but the values differ in the
 * upper half, so code that compares numbers must know which table a value belongs to.
 */
package app.resources;

public abstract class MenuIds {
	/**
	 * Values ascend in declaration order, from 0x7f0f0043 to 0x7f0f0120.
	 */
	public static int entry0043 = 0x7f0f0043;

	public static int entry0050 = 0x7f0f0050;

	public static int entry0051 = 0x7f0f0051;

	public static int entry0052 = 0x7f0f0052;

	public static int entry0059 = 0x7f0f0059;

	public static int entry0067 = 0x7f0f0067;

	public static int entry0068 = 0x7f0f0068;

	public static int entry00c6 = 0x7f0f00c6;

	public static int entry00c7 = 0x7f0f00c7;

	public static int entry00c8 = 0x7f0f00c8;

	public static int entry00c9 = 0x7f0f00c9;

	public static int entry00d6 = 0x7f0f00d6;

	public static int entry00d7 = 0x7f0f00d7;

	public static int entry00dc = 0x7f0f00dc;

	public static int entry00dd = 0x7f0f00dd;

	public static int entry00e5 = 0x7f0f00e5;

	public static int entry00ec = 0x7f0f00ec;

	public static int entry00ed = 0x7f0f00ed;

	public static int entry00ee = 0x7f0f00ee;

	public static int entry00ef = 0x7f0f00ef;

	public static int entry00f0 = 0x7f0f00f0;

	public static int entry00f1 = 0x7f0f00f1;

	public static int entry00f2 = 0x7f0f00f2;

	public static int entry0108 = 0x7f0f0108;

	public static int entry0120 = 0x7f0f0120;
}
