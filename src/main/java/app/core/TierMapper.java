/*
 * Maps an account tier name to a string resource id, and derives a label id from whether the tier
 * is known.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class TierMapper {
    public static final TierMapper INSTANCE = new TierMapper();

    private TierMapper() {
    }

    public final Integer stringResFor(String tier) {
        Intrinsics.checkNotNullParameter(tier, "tier");
        // Dispatches on the hash first, then confirms with equals, so only the exact names "free",
        // "anon" and "premium" match; anything else, such as "Free", returns null.
        int hashCode = tier.hashCode();
        if (hashCode != -318452137) {
            if (hashCode != 2998988) {
                if (hashCode == 3151468 && tier.equals("free")) {
                    return Integer.valueOf(StringRes.stringL0);
                }
            } else if (tier.equals("anon")) {
                return Integer.valueOf(StringRes.stringK0);
            }
        } else if (tier.equals("premium")) {
            return Integer.valueOf(StringRes.stringM0);
        }
        return null;
    }

    public final int labelResFor(String tier) {
        Intrinsics.checkNotNullParameter(tier, "tier");
        // Known tiers get stringw0 and unknown ones stringx0, so adding a tier to stringResFor
        // also changes its label.
        return stringResFor(tier) != null ? StringRes.stringw0 : StringRes.stringx0;
    }
}
