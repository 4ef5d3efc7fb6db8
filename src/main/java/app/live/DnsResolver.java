/*
 * OkHttp DNS hook that resolves through the system resolver and moves IPv4 addresses ahead of the
 * others.
 */
package app.live;

import kotlin.collections.CollectionsKt;

import okhttp3.Dns;

import java.net.UnknownHostException;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DnsResolver implements Dns {
    public static final DnsResolver INSTANCE = new DnsResolver();

    private DnsResolver() {
    }

    @Override
    public List lookup(String hostname) throws UnknownHostException {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        // sortedWith is stable, so the system order is kept within each address family.
        return CollectionsKt.sortedWith(Dns.SYSTEM.lookup(hostname), new Ipv4FirstComparator());
    }
}
