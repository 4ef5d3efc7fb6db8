/*
 * Puts Inet4Address values before any other object by comparing "not IPv4" flags, false first; two
 * of the same kind compare equal.
 */
package app.live;

import java.net.Inet4Address;
import java.util.Comparator;

public final class Ipv4FirstComparator implements Comparator {
    public Ipv4FirstComparator() {
    }

    @Override
    public final int compare(Object t, Object t2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(Boolean.valueOf(!(t instanceof Inet4Address)), Boolean.valueOf(!(t2 instanceof Inet4Address)));
    }
}
