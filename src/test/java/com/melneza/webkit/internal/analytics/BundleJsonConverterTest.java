/*
 * Checks the limits of BundleJsonConverter. A null or empty bundle converts to an empty object.
 * Too many entries, an over-long key or a null key throws InvalidArgumentException.
 */
package com.melneza.webkit.internal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleJsonConverterTest {

    @Test
    public void bundleLimits() {
        assertEquals(0, BundleJsonConverter.bundleToJson(null).length());
        assertEquals(0, BundleJsonConverter.bundleToJson(new Bundle()).length());

        Bundle tooMany = new Bundle();
        // The inclusive bound gives 101 entries, p0 to p100, which is more than bundleToJson
        // accepts.
        for (int i = 0; i <= 100; i++) {
            tooMany.putLong("p" + i, i);
        }
        assertThrows(BundleJsonConverter.InvalidArgumentException.class,
                () -> BundleJsonConverter.bundleToJson(tooMany));
        // A 129-character key is refused, and so is a null key.
        assertThrows(BundleJsonConverter.InvalidArgumentException.class,
                () -> BundleJsonConverter.validateKey("k".repeat(129)));
        assertThrows(BundleJsonConverter.InvalidArgumentException.class,
                () -> BundleJsonConverter.validateKey(null));
    }
}
