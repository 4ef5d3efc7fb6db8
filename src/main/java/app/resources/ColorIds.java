/*
 * Stores int identifiers as public static fields read by name, with no methods. Every value shares
 * the upper half 0x7f06 and ends in the field's hex suffix. Each table here uses its own upper
 * half, so a value from this one never equals one from any other, and a caller holding only the
 * number can tell which table it came from.
 */
package app.resources;

public abstract class ColorIds {
	/**
	 * The fields are static but not final, so they are not compile-time constants: javac reads
	 * them at run time instead of inlining them, they cannot serve as switch case labels, and any
	 * assignment to one changes what every later reader sees.
	 */
	public static int entry0320 = 0x7f060320;

	public static int entry0321 = 0x7f060321;

	public static int entry0322 = 0x7f060322;

	public static int entry0323 = 0x7f060323;

	public static int entry0324 = 0x7f060324;

	public static int entry0329 = 0x7f060329;

	public static int entry032a = 0x7f06032a;

	public static int entry0359 = 0x7f060359;

	public static int entry035a = 0x7f06035a;

	public static int entry035c = 0x7f06035c;

	public static int entry0360 = 0x7f060360;

	public static int entry0361 = 0x7f060361;

	public static int entry0362 = 0x7f060362;

	public static int entry036e = 0x7f06036e;

	public static int entry036f = 0x7f06036f;

	public static int entry0370 = 0x7f060370;

	public static int entry0371 = 0x7f060371;

	public static int entry0372 = 0x7f060372;

	public static int entry0387 = 0x7f060387;

	public static int entry0389 = 0x7f060389;

	public static int entry03a6 = 0x7f0603a6;

	public static int entry03c8 = 0x7f0603c8;

	public static int entry03d5 = 0x7f0603d5;

	public static int entry03db = 0x7f0603db;

	public static int entry03e2 = 0x7f0603e2;

	public static int entry03e3 = 0x7f0603e3;

	/**
	 * entry006f sits among the 03e entries; the order carries no meaning and no value repeats.
	 */
	public static int entry006f = 0x7f06006f;

	public static int entry03e4 = 0x7f0603e4;

	public static int entry0079 = 0x7f060079;

	public static int entry03e5 = 0x7f0603e5;

	public static int entry0088 = 0x7f060088;

	public static int entry0089 = 0x7f060089;

	public static int entry008f = 0x7f06008f;

	public static int entry00b0 = 0x7f0600b0;

	public static int entry00b1 = 0x7f0600b1;

	public static int entry00b4 = 0x7f0600b4;

	public static int entry00b5 = 0x7f0600b5;

	public static int entry00b6 = 0x7f0600b6;

	public static int entry00f2 = 0x7f0600f2;

	public static int entry00f4 = 0x7f0600f4;

	public static int entry00f6 = 0x7f0600f6;

	public static int entry00f7 = 0x7f0600f7;

	public static int entry01c5 = 0x7f0601c5;

	public static int entry027b = 0x7f06027b;

	public static int entry030b = 0x7f06030b;

	public static int entry030c = 0x7f06030c;

	public static int entry030d = 0x7f06030d;

	public static int entry0313 = 0x7f060313;

	public static int entry0316 = 0x7f060316;

	public static int entry031b = 0x7f06031b;

	public static int entry031c = 0x7f06031c;

	public static int entry031d = 0x7f06031d;

	public static int entry031e = 0x7f06031e;

	public static int entry031f = 0x7f06031f;
}
