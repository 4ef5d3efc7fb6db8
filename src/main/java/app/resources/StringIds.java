/*
 * Six identifiers share the upper half 0x7f05, each with a lower half equal to its field's suffix.
 */
package app.resources;

public abstract class StringIds {
	public static int entry0050 = 0x7f050050;

	public static int entry0367 = 0x7f050367;

	public static int entry0380 = 0x7f050380;

	public static int entry039b = 0x7f05039b;

	public static int entry039c = 0x7f05039c;

	public static int entry039f = 0x7f05039f;
}
