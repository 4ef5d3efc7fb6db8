package bidi;

/**
 * Implementations treat i as the start index and i2 as the character count.
 */
public interface DirectionHeuristic {
    boolean isRtl(CharSequence charSequence, int i, int i2);
}
