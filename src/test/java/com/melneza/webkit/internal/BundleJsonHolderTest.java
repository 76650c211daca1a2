/*
 * Checks how a Bundle becomes stored JSON in BundleJsonHolder, both through
 * XbsRuntime.setUserProfile and through a direct store. A refused bundle throws
 * IllegalArgumentException and leaves the last stored JSON as it was, while null clears it. The
 * limits are probed on both sides: depth 4 passes and 5 fails, 256 keys pass and 257 fail, and a
 * 128-character key passes while 129 fails.
 */
package com.melneza.webkit.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import com.melneza.webkit.XbsRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleJsonHolderTest {

    /**
     * Builds depth levels: the innermost bundle holds "leaf", and the loop adds depth minus one
     * wrappers, each holding the previous bundle under "child". For example, nested(4) is three
     * wrappers around the leaf bundle.
     */
    private static Bundle nested(int depth) {
        Bundle bundle = new Bundle();
        bundle.putInt("leaf", depth);
        for (int i = 1; i < depth; i++) {
            Bundle outer = new Bundle();
            outer.putBundle("child", bundle);
            bundle = outer;
        }
        return bundle;
    }

    @Test
    public void userProfileKeepsTheLastGoodResultAndNullClearsIt() {
        Bundle good = new Bundle();
        good.putString("name", "value");
        good.putIntArray("numbers", new int[] {1, 2});
        XbsRuntime.setUserProfile(good);
        String stored = BundleJsonHolder.getJson();
        assertNotNull(stored);

        Bundle bad = new Bundle();
        // NaN has no JSON number form, so this bundle cannot be converted.
        bad.putDouble("nan", Double.NaN);
        assertThrows(IllegalArgumentException.class, () -> XbsRuntime.setUserProfile(bad));
        // The failed conversion did not touch the stored value.
        assertEquals(stored, BundleJsonHolder.getJson());

        XbsRuntime.setUserProfile(null);
        assertNull(BundleJsonHolder.getJson());
    }

    @Test
    public void sizeDepthAndKeyLengthLimits() {
        BundleJsonHolder.store(nested(4));
        assertThrows(IllegalArgumentException.class, () -> BundleJsonHolder.store(nested(5)));

        Bundle wide = new Bundle();
        // Puts keys k0 to k256, which is 257 entries; removing k0 leaves 256, which store accepts.
        for (int i = 0; i < 257; i++) {
            wide.putInt("k" + i, i);
        }
        assertThrows(IllegalArgumentException.class, () -> BundleJsonHolder.store(wide));
        wide.remove("k0");
        BundleJsonHolder.store(wide);

        Bundle longKey = new Bundle();
        longKey.putInt("k".repeat(129), 1);
        assertThrows(IllegalArgumentException.class, () -> BundleJsonHolder.store(longKey));
        Bundle keyAtLimit = new Bundle();
        keyAtLimit.putInt("k".repeat(128), 1);
        BundleJsonHolder.store(keyAtLimit);
    }
}
