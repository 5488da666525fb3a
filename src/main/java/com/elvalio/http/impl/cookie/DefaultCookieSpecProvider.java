package com.elvalio.http.impl.cookie;

public final class DefaultCookieSpecProvider
        implements com.elvalio.http.cookie.i {
    private CompatibilityLevel a;
    private com.elvalio.http.conn.util.b b;
    private String[] c;
    private boolean d;
    private volatile com.elvalio.http.cookie.g e;

    @Override
    public final com.elvalio.http.cookie.g a(com.elvalio.http.d.d context) {
        // Double-checked lazy build: e is volatile, so a thread that sees it non-null also sees
        // the fully built spec. Every later call returns the same instance, and the context
        // argument is never read.
        if (e == null) {
            synchronized (this) {
                if (e == null) {
                    af rfcSpec = new af(d, new ah(), new g(), w.a(new ad(), b), new ae(), new f(), new h(), new c(),
                            new ab(), new ac());
                    y netscapeSpec = new y(d, new aa(), new g(), w.a(new x(), b), new f(), new h(), new c());
                    String[] patterns;
                    // The pattern array is cloned, so later writes to c do not reach the built
                    // spec. When c is null, the single default date pattern is used.
                    u compatSpec = new u(w.a(new d(), b), a == CompatibilityLevel.IE_MEDIUM_SECURITY ? new g() {
                        // IE_MEDIUM_SECURITY: this check is skipped
                        @Override
                        public final void a(com.elvalio.http.cookie.c cookie, com.elvalio.http.cookie.e origin) {
                        }
                    } : new g(), new h(), new c(),
                            new e((patterns = c) != null ? (String[]) patterns.clone() : new String[]{"EEE, dd-MMM-yy HH:mm:ss z"}));
                    // Assigned only after all three parts are built, so no thread can observe a
                    // half-built value.
                    e = new n(rfcSpec, netscapeSpec, compatSpec);
                }
            }
        }

        return e;
    }

    public enum CompatibilityLevel {
        DEFAULT,
        IE_MEDIUM_SECURITY
    }
}
