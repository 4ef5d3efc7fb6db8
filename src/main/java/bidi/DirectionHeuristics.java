/*
 * Offers ready-made text direction heuristics: two fixed answers, one based on the locale, and
 * three that scan characters and fall back to a fixed default when nothing is decisive. Scanning
 * algorithms return 0 for right-to-left, 1 for left-to-right and 2 for undecided. They derive
 * these codes from Character.getDirectionality through the classify methods, and BaseHeuristic
 * checks the range and turns the code into a boolean. Text is read one UTF-16 unit at a time.
 */
package bidi;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

public abstract class DirectionHeuristics {
    public static final DirectionHeuristic LTR;
    public static final DirectionHeuristic LOCALE;
    public static final DirectionHeuristic FIRST_STRONG_LTR;
    public static final DirectionHeuristic FIRST_STRONG_RTL;
    public static final DirectionHeuristic ANY_STRONG_LTR;
    public static final DirectionHeuristic RTL;

    static {
        LTR = new FixedDirection(null, false);
        RTL = new FixedDirection(null, true);
        FIRST_STRONG_LTR = new FixedDirection(FirstStrongAlgorithm.INSTANCE, false);
        FIRST_STRONG_RTL = new FixedDirection(FirstStrongAlgorithm.INSTANCE, true);
        // Answers right-to-left once any strong right-to-left character appears, left-to-right if
        // only left-to-right ones do, and false otherwise.
        ANY_STRONG_LTR = new FixedDirection(AnyStrongAlgorithm.RTL_INSTANCE, false);
        LOCALE = LocaleHeuristic.INSTANCE;
    }

    private interface DirectionAlgorithm {
        int checkRtl(CharSequence text, int start, int count);
    }

    private static class AnyStrongAlgorithm implements DirectionAlgorithm {
        static final AnyStrongAlgorithm RTL_INSTANCE = new AnyStrongAlgorithm(true);
        private final boolean rtl;

        private AnyStrongAlgorithm(boolean rtl) {
            this.rtl = rtl;
        }

        @Override
        public int checkRtl(CharSequence text, int start, int count) {
            int result = 2;
            boolean haveStrong = false;
            int i = start;
            int end = start + count;
            while (i < end) {
                int dir = DirectionHeuristics.classifyDirectionality(Character.getDirectionality(text.charAt(i)));
                switch (dir) {
                    case 0:
                        if (!this.rtl) {
                            result = 0;
                            haveStrong = true;
                            break;
                        } else {
                            return 0;
                        }
                    case 1:
                        if (this.rtl) {
                            result = 1;
                            haveStrong = true;
                            break;
                        } else {
                            return 1;
                        }
                }
                i++;
            }
            if (haveStrong) {
                return result;
            }
            return 2;
        }
    }

    private static class LocaleHeuristic extends BaseHeuristic {
        /**
         * Has no algorithm, so isRtl goes straight to resolveDefault, which reads the default
         * locale on every call and follows later locale changes.
         */
        static final LocaleHeuristic INSTANCE = new LocaleHeuristic();

        LocaleHeuristic() {
            super(null);
        }

        @Override
        protected boolean resolveDefault() {
            // RTL exactly when the current default locale's layout direction is 1 (RTL).
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
        }
    }

    private static class FirstStrongAlgorithm implements DirectionAlgorithm {
        static final FirstStrongAlgorithm INSTANCE = new FirstStrongAlgorithm();

        @Override
        public int checkRtl(CharSequence text, int start, int count) {
            int result = 2;
            int i = start;
            int end = start + count;
            // Stops at the first character classed 0 or 1, skipping digits, spaces and
            // punctuation. "12 ab" returns 1 from 'a', and an empty or all-neutral range returns
            // 2.
            while (i < end && result == 2) {
                result = DirectionHeuristics.classifyStrongDirection(Character.getDirectionality(text.charAt(i)));
                i++;
            }
            return result;
        }
    }

    private abstract static class BaseHeuristic implements DirectionHeuristic {
        private final DirectionAlgorithm algorithm;

        BaseHeuristic(DirectionAlgorithm algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public boolean isRtl(CharSequence text, int start, int count) {
            // The bound is written as length - count < start, which cannot overflow the way start
            // + count could.
            if (text == null || start < 0 || count < 0 || text.length() - count < start) {
                throw new IllegalArgumentException();
            } else if (this.algorithm == null) {
                return resolveDefault();
            } else {
                return resolveWith(text, start, count);
            }
        }

        protected abstract boolean resolveDefault();

        private boolean resolveWith(CharSequence text, int start, int count) {
            // 0 gives true (right to left), 1 gives false, and undecided falls back to the
            // default.
            switch (this.algorithm.checkRtl(text, start, count)) {
                case 0:
                    return true;
                case 1:
                    return false;
                default:
                    return resolveDefault();
            }
        }
    }

    private static class FixedDirection extends BaseHeuristic {
        /**
         * Answer used when there is no algorithm or the scan is undecided.
         */
        private final boolean alwaysRtl;

        @Override
        protected boolean resolveDefault() {
            return this.alwaysRtl;
        }

        FixedDirection(DirectionAlgorithm algorithm, boolean rtl) {
            super(algorithm);
            this.alwaysRtl = rtl;
        }
    }

    // 0 = right-to-left, 1 = left-to-right, 2 = unknown
    static int classifyDirectionality(int dir) {
        // LEFT_TO_RIGHT (0) maps to 1, RIGHT_TO_LEFT (1) and RIGHT_TO_LEFT_ARABIC (2) map to 0,
        // and weak or neutral classes map to 2.
        switch (dir) {
            case 0:
                return 1;
            case 1:
            case 2:
                return 0;
            default:
                return 2;
        }
    }

    // Like classifyDirectionality, but also counts embeddings and overrides
    static int classifyStrongDirection(int dir) {
        // Here 14 and 15 (LRE, LRO) also count as left-to-right, and 16 and 17 (RLE, RLO) as
        // right-to-left.
        switch (dir) {
            case 0:
            case 14:
            case 15:
                return 1;
            case 1:
            case 2:
            case 16:
            case 17:
                return 0;
            default:
                return 2;
        }
    }
}
