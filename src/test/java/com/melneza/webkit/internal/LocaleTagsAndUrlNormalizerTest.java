/*
 * Checks the input guards of LocaleTags and UrlNormalizer before any pattern matching. Null gives
 * NullPointerException, while empty, oversized or unparsable input gives IllegalArgumentException.
 * In normalizeAll, a list of 33 nulls must fail on its size: if entries were checked first, the
 * null would raise NullPointerException instead.
 */
package com.melneza.webkit.internal;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URISyntaxException;
import java.util.Collections;

import org.junit.Test;

/** The length, count and syntax rules that apply before any pattern is matched. */
public class LocaleTagsAndUrlNormalizerTest {

    @Test
    public void localeTagsRejectMissingAndOversizedInput() {
        assertThrows(NullPointerException.class, () -> LocaleTags.normalizeLanguageTag(null));
        assertThrows(IllegalArgumentException.class, () -> LocaleTags.normalizeLanguageTag(""));
        assertThrows(IllegalArgumentException.class, () -> LocaleTags.normalizeLanguageTag("a".repeat(65)));
        // A 44-digit version string is refused on length before its digits are read.
        assertThrows(IllegalArgumentException.class, () -> LocaleTags.normalizeVersion("1".repeat(44), 3));
        // The entry count is checked before any entry.
        assertThrows(IllegalArgumentException.class,
                () -> LocaleTags.normalizeAll(Collections.nCopies(33, null)));
        // A 129-character input is refused before any suffix is looked for.
        assertThrows(IllegalArgumentException.class, () -> LocaleTags.stripSuffix("a".repeat(129)));
    }

    @Test
    public void urlNormalizerRejectsUnparsableAndRelativeUrls() {
        assertThrows(NullPointerException.class, () -> UrlNormalizer.normalize(null));
        // The space in the host makes java.net.URI reject the string, and the normalizer keeps
        // that URISyntaxException as the cause.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> UrlNormalizer.normalize("http://bad host/"));
        assertTrue(error.getCause() instanceof URISyntaxException);
        // This path parses as a URI but has no scheme or host, so it is refused as relative.
        assertThrows(IllegalArgumentException.class, () -> UrlNormalizer.normalize("/relative/path"));
    }
}
