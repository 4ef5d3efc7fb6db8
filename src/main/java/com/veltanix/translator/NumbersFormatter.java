/*
 * Turns usage figures into locale-formatted display strings, bundled in a Numbers value. format
 * renders used with one decimal place and premium with none. It renders limit as a plain integer,
 * or as null when limit is zero or negative.
 */
package com.veltanix.translator;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public final class NumbersFormatter {
    public static final NumbersFormatter shared = new NumbersFormatter();

    /**
     * From format, used and premium are never null; limit is null when there is no positive limit.
     */
    public static final class Numbers {
        private final String limit;
        private final String premium;
        private final String used;

        public Numbers(String used, String limit, String premium) {
            this.used = used;
            this.limit = limit;
            this.premium = premium;
        }

        public final String getLimit() {
            return this.limit;
        }

        public final String getPremium() {
            return this.premium;
        }

        public final String getUsed() {
            return this.used;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Numbers)) {
                return false;
            }
            Numbers other = (Numbers) o;
            if (!Objects.equals(used, other.used)) {
                return false;
            }
            if (!Objects.equals(limit, other.limit)) {
                return false;
            }
            if (!Objects.equals(premium, other.premium)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = used.hashCode() * 31;
            // Only limit is null-checked, matching format, which leaves only that field null.
            return (result + (limit == null ? 0 : limit.hashCode())) * 31 + premium.hashCode();
        }

        @Override
        public String toString() {
            return "Numbers(used=" + used + ", limit=" + limit + ", premium=" + premium + ")";
        }
    }

    private NumbersFormatter() {
    }

    public final Numbers format(Locale locale, float used, int limit, float premium) {
        // The locale sets the decimal separator: 2.5 becomes "2,5" under Locale.GERMANY and "2.5"
        // under Locale.US.
        String usedText = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{Float.valueOf(used)}, 1));
        // %d has no grouping flag, so 1500 becomes "1500". A limit of 0 or less gives null.
        String limitText = limit <= 0 ? null : String.format(locale, "%d", Arrays.copyOf(new Object[]{Integer.valueOf(limit)}, 1));
        // %.0f rounds to a whole number, e.g. 7.6 becomes "8".
        String premiumText = String.format(locale, "%.0f", Arrays.copyOf(new Object[]{Float.valueOf(premium)}, 1));
        return new Numbers(usedText, limitText, premiumText);
    }
}
