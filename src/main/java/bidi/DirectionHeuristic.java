/*
 * Decides whether count characters of text from start read right to left.
 */
package bidi;

public interface DirectionHeuristic {
    boolean isRtl(CharSequence text, int start, int count);
}
