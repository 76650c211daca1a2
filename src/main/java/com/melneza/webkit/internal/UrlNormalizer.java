/*
 * Checks that an origin string parses as a java.net.URI made only of a scheme, a host and an
 * optional port, and returns the caller's own string rather than a rebuilt form. normalize is a
 * stateless static check that runs the parsed URI through a series of rejections, each throwing
 * IllegalArgumentException. A null input fails requireNonNull, and a syntax error is wrapped with
 * its cause.
 */
package com.melneza.webkit.internal;

import com.melneza.webkit.internal.delivery.DeliveryStringTable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import kotlin.KotlinStrings;

import org.tukaani.xz.XzStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;

public final class UrlNormalizer {
    private static final short[] encodedStrings = {1882, 1863, 1884, 1874, 1884, 1883, 788, 0x308, 0x308, 0x30C, 0x30F, 2595, 2386, 3236, 3257, 3234, 3244, 3234, 3237, 3307, 3238, 3262, 3256, 3263, 3307, 3241, 3246, 3307, 3242, 3307, 3203, 3231, 3231, 3227, 3224, 3307, 3236, 3257, 3234, 3244, 3234, 3237, 3307, 3260, 3234, 3263, 3235, 3236, 3262, 3263, 3307, 3240, 3257, 3246, 3247, 3246, 3237, 3263, 3234, 3242, 3239, 3256, 3303, 3307, 3258, 3262, 3246, 3257, 3250, 3307, 3236, 3257, 3307, 3245, 3257, 3242, 3244, 3238, 3246, 3237, 3263, 1867, 1878, 1869, 1859, 1869, 1866, 1796, 1865, 1873, 1879, 1872, 1796, 1862, 1857, 1796, 1861, 1796, 1874, 1861, 1864, 1869, 1856, 1796, 1900, 1904, 1904, 1908, 1911, 1796, 1867, 1878, 1869, 1859, 1869, 1866};

    private UrlNormalizer() {
    }

    // Returns the input unchanged if it is a hierarchical URI with the expected scheme, a non-empty host,
    // no user info, a usable port, no query or fragment and an empty or expected path; throws otherwise.
    public static String normalize(String origin) {
        Objects.requireNonNull(origin, XzStringsA.decode(encodedStrings, 0, 6, 1845));

        URI uri;
        try {
            // URI parsing does not demand a host; an authority that is not a valid server form
            // still parses, with a null host, which the host check below rejects.
            uri = new URI(origin);
        } catch(URISyntaxException e) {
            throw new IllegalArgumentException(KotlinStrings.decode(encodedStrings, 81, 35, 1828), e);
        }

        String rawPath = uri.getRawPath();
        String scheme = uri.getScheme();
        // equalsIgnoreCase returns false for a null scheme, so relative references without a
        // scheme are rejected here too.
        boolean schemeMatches = DeliveryStringTable.decode(encodedStrings, 6, 5, 0x37C).equalsIgnoreCase(scheme);
        if(!schemeMatches || uri.isOpaque()) {
            // Every structural rejection uses this one message, so callers cannot tell which check
            // failed.
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedStrings, 13, 68, 3275));
        }

        String host = uri.getHost();
        if(host == null || host.isEmpty()) {
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedStrings, 13, 68, 3275));
        }

        String userInfo = uri.getRawUserInfo();
        if(userInfo != null) {
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedStrings, 13, 68, 3275));
        }

        // getPort gives -1 when no port is written, and that passes. For example, -1 passes, 0
        // fails, 443 passes and 70000 fails the upper bound.
        int port = uri.getPort();
        if(port == 0 || port > 0xFFFF) {
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedStrings, 13, 68, 3275));
        }

        String rawAuthority = uri.getRawAuthority();
        // Rejects a raw authority ending in the one-character string decoded from the table, even
        // after host and port have parsed.
        if(rawAuthority.endsWith(RangeCoderStringsD.decode(encodedStrings, 11, 1, 2585))) {
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedStrings, 13, 68, 3275));
        }

        String rawQuery = uri.getRawQuery();
        // A bare trailing question mark yields an empty, non-null query, so it is rejected as
        // well.
        if(rawQuery != null) {
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedStrings, 13, 68, 3275));
        }

        String rawFragment = uri.getRawFragment();
        // A bare trailing hash likewise yields an empty fragment and is rejected.
        if(rawFragment != null) {
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedStrings, 13, 68, 3275));
        }

        // Accepts a missing path, an empty path or a path equal to the one-character string
        // decoded here. Any other path falls through to the final throw.
        if(rawPath == null || rawPath.isEmpty() || RangeCoderStringsC.decode(encodedStrings, 12, 1, 2429).equals(rawPath)) {
            // The input is returned as given, so an upper-case scheme that passed the
            // case-insensitive check comes back still upper-case.
            return origin;
        }

        throw new IllegalArgumentException(SimpleStringsA.decode(encodedStrings, 13, 68, 3275));
    }
}
