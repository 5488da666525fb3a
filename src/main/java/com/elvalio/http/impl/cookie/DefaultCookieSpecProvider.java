/*
 * Builds one composite cookie spec on first use and returns that same instance to every later
 * create call. The composite joins an RFC 2965 spec, an RFC 2109 spec and a Netscape-draft spec.
 * Each of the three has its domain handler wrapped by PublicSuffixDomainFilter with the matcher in
 * b. The IE_MEDIUM_SECURITY level swaps in a path handler that accepts any path, and c supplies
 * the expires date patterns. Once the spec exists, create no longer reads a, b, c or d, so later
 * changes to them have no effect.
 */
package com.elvalio.http.impl.cookie;

import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.cookie.BasicCommentHandler;
import org.apache.http.impl.cookie.BasicDomainHandler;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BasicMaxAgeHandler;
import org.apache.http.impl.cookie.BasicPathHandler;
import org.apache.http.impl.cookie.BasicSecureHandler;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.impl.cookie.NetscapeDraftSpec;
import org.apache.http.impl.cookie.PublicSuffixDomainFilter;
import org.apache.http.impl.cookie.RFC2109DomainHandler;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.impl.cookie.RFC2109VersionHandler;
import org.apache.http.impl.cookie.RFC2965CommentUrlAttributeHandler;
import org.apache.http.impl.cookie.RFC2965DiscardAttributeHandler;
import org.apache.http.impl.cookie.RFC2965DomainAttributeHandler;
import org.apache.http.impl.cookie.RFC2965PortAttributeHandler;
import org.apache.http.impl.cookie.RFC2965Spec;
import org.apache.http.impl.cookie.RFC2965VersionAttributeHandler;
import org.apache.http.protocol.HttpContext;

public final class DefaultCookieSpecProvider
        implements CookieSpecProvider {
    private CompatibilityLevel a;
    private PublicSuffixMatcher b;
    private String[] c;
    private boolean d;
    /**
     * Volatile so that a thread seeing a non-null value on the unlocked first check also sees the
     * fully built spec behind it.
     */
    private volatile CookieSpec e;

    @Override
    public final CookieSpec create(HttpContext context) {
        // Unlocked fast path: once the spec exists no caller takes the lock, and the context
        // argument is never read.
        if (e == null) {
            synchronized (this) {
                // Checked again under the lock so that two threads racing past the first check
                // build the spec only once.
                if (e == null) {
                    // d goes in as the boolean first argument of both RFC specs, and every domain
                    // handler is wrapped with the same matcher b.
                    RFC2965Spec rfcSpec = new RFC2965Spec(d, new RFC2965VersionAttributeHandler(), new BasicPathHandler(),
                            PublicSuffixDomainFilter.decorate(new RFC2965DomainAttributeHandler(), b),
                            new RFC2965PortAttributeHandler(), new BasicMaxAgeHandler(), new BasicSecureHandler(),
                            new BasicCommentHandler(), new RFC2965CommentUrlAttributeHandler(),
                            new RFC2965DiscardAttributeHandler());
                    RFC2109Spec netscapeSpec = new RFC2109Spec(d, new RFC2109VersionHandler(), new BasicPathHandler(),
                            PublicSuffixDomainFilter.decorate(new RFC2109DomainHandler(), b), new BasicMaxAgeHandler(),
                            new BasicSecureHandler(), new BasicCommentHandler());
                    String[] patterns;
                    // The pattern array is cloned so the handler keeps its own copy; when c is
                    // null, a single default expires pattern is used.
                    NetscapeDraftSpec compatSpec = new NetscapeDraftSpec(PublicSuffixDomainFilter.decorate(new BasicDomainHandler(), b),
                            a == CompatibilityLevel.IE_MEDIUM_SECURITY ? new BasicPathHandler() {
                        // IE_MEDIUM_SECURITY: this check is skipped
                        @Override
                        public final void validate(Cookie cookie, CookieOrigin origin) {
                        }
                    } : new BasicPathHandler(), new BasicSecureHandler(), new BasicCommentHandler(),
                            new BasicExpiresHandler((patterns = c) != null ? (String[]) patterns.clone() : new String[]{"EEE, dd-MMM-yy HH:mm:ss z"}));
                    // Assigned only after all three specs are complete, which is what lets the
                    // unlocked read above see a whole object.
                    e = new DefaultCookieSpec(rfcSpec, netscapeSpec, compatSpec);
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
