/*
 * Defines int identifiers whose upper half is 0x7f10, the largest upper half of the tables here,
 * with each lower half matching the field's suffix.
 */
package app.resources;

public abstract class IdIds {
	/**
	 * Like the other tables, these fields are mutable statics, not constants, so they cannot label
	 * switch cases.
	 */
	public static int entry013c = 0x7f10013c;

	public static int entry037e = 0x7f10037e;

	public static int entry0385 = 0x7f100385;

	public static int entry0386 = 0x7f100386;

	public static int entry03f8 = 0x7f1003f8;

	public static int entry042d = 0x7f10042d;

	public static int entry045c = 0x7f10045c;

	public static int entry0464 = 0x7f100464;

	public static int entry0472 = 0x7f100472;

	public static int entry047c = 0x7f10047c;

	public static int entry047d = 0x7f10047d;

	public static int entry047e = 0x7f10047e;

	public static int entry0484 = 0x7f100484;

	public static int entry0485 = 0x7f100485;

	public static int entry049d = 0x7f10049d;

	public static int entry04c0 = 0x7f1004c0;

	public static int entry04c8 = 0x7f1004c8;
}
