package app.live;

import b3.s_2;

import e2.n_2;

import java.util.List;

import s2.k_2;

public final class DnsResolver implements s_2 {
    public static final DnsResolver INSTANCE = new DnsResolver();

    private DnsResolver() {
    }

    @Override
    public List a(String hostname) {
        // hostname must be non-null. Its addresses are passed with Ipv4FirstComparator.
        k_2.e(hostname, "hostname");
        return n_2.a0(s_2.b.a(hostname), new Ipv4FirstComparator());
    }
}
