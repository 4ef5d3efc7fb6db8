/*
 * Keeps one identifier, 0x7f090035, whose upper half 0x7f09 appears in no other table here.
 */
package app.resources;

public abstract class BoolIds {

    public static int entry0035 = 0x7f090035;
}
