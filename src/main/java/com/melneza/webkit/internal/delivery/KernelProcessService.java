/*
 * Acts as a bound Android service that, on the first successful bind, takes a binder from a bundle
 * extra of the bind intent and turns it into a SealedDexLoader. It then calls two static methods
 * on the loaded class by reflection: the first gets the engine's file descriptor, and the second
 * gets this service, a resource-wrapping context and the intent, and returns the IBinder that
 * clients receive. onDestroy calls a further no-argument static method only if that IBinder was
 * produced. Tags, messages, keys and method names all come from decode calls over slices of
 * encodedData.
 */
package com.melneza.webkit.internal.delivery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.SecurityChecks;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;

import kotlin.KotlinStrings;

import org.tukaani.xz.XzStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.simple.SimpleStringsC;

/**
 * Bound service that loads the engine from the binder passed in the bind intent and hands back
 * the binder created by the loaded engine.
 */
public class KernelProcessService extends Service {
    /**
     * Static copy of the engine created by the latest onBind, so it is reachable without this
     * instance.
     */
    private static SealedDexLoader sharedEngine;
    private SealedDexLoader engine;
    /**
     * Set before the engine is built, so a bind that fails partway leaves this set while
     * engineBinder stays null, and the next bind overwrites it.
     */
    private IBinder clientBinder;
    /**
     * A non-null value marks a completed start; it decides both the rebind check and whether
     * onDestroy calls into the loaded class.
     */
    private IBinder engineBinder;

    @Override
    public IBinder onBind(Intent intent) {
        String tag = AnalyticsStringsB.decode(encodedData, 0, 9, 2226);
        String messagePrefix = CommonStringsB.decode(encodedData, 9, 32, 2069);
        // Nothing is read from the intent until SecurityChecks.isReady() passes; otherwise binding
        // fails with SecurityChecks' own message.
        boolean checkResult = SecurityChecks.isReady();
        if (!checkResult) {
            throw new SecurityException(SecurityChecks.failureMessage());
        }
        Bundle extras = intent.getBundleExtra(LzStringsA.decode(encodedData, 41, 31, 2551));
        // A missing bundle and a bundle without the binder both end as null and are rejected the
        // same way below.
        IBinder binder = extras == null ? null : extras.getBinder(LzStringsC.decode(encodedData, 72, 6, 3083));
        if (binder == null) {
            throw new SecurityException(ExceptionStrings.decode(encodedData, 256, 30, 2098));
        }
        if (this.engineBinder != null) {
            // Once the engine is running, only the binder that started it may bind again.
            if (this.clientBinder.equals(binder)) {
                return this.engineBinder;
            }
            throw new SecurityException(RangeCoderStringsC.decode(encodedData, 78, 34, 530));
        }
        this.clientBinder = binder;
        try {
            this.engine = BinderEngineStub.asEngine(binder);
            sharedEngine = this.engine;
            // The context handed to the loaded code wraps the application context together with
            // the engine; the third argument is passed as null.
            ResourceContextWrapper engineContext = ResourceContextWrapper.create(getApplicationContext(), this.engine, null);
            Class<?> loadedClass = this.engine.getLoadedClass();
            // Hands the engine's file descriptor to the loaded code.
            loadedClass.getMethod(CommonStringsC.decode(encodedData, 112, 22, 3237), int.class).invoke(null, Integer.valueOf(this.engine.dexFd.getFd()));
            // A result that is not an IBinder fails the cast with ClassCastException, which the
            // catch below turns into IllegalStateException.
            this.engineBinder = (IBinder) this.engine.getLoadedClass().getMethod(KotlinStrings.decode(encodedData, 134, 11, 703), Service.class, Context.class, Intent.class).invoke(null, this, engineContext, intent);
            Log.i(tag, messagePrefix + this.engine.manifest.name + SimpleStringsC.decode(encodedData, 145, 5, 2095) + Process.myUid() + ExtraKeyDecoder.decode(encodedData, 150, 17, 2734));
            return this.engineBinder;
        } catch (Exception | LinkageError failure) {
            Log.e(tag, RangeCoderStringsC.decode(encodedData, 167, 48, 2510), failure);
            throw new IllegalStateException(AnalyticsStringsA.decode(encodedData, 215, 41, 1209), failure);
        }
    }

    @Override
    public void onDestroy() {
        if (this.engineBinder != null) {
            try {
                // A shutdown failure that shows up as ReflectiveOperationException is only logged,
                // so super.onDestroy() still runs.
                this.engine.getLoadedClass().getMethod(RangeCoderStringsA.decode(encodedData, 286, 12, 544)).invoke(null);
            } catch (ReflectiveOperationException e) {
                Log.e(XzStringsA.decode(encodedData, 298, 9, 3205), CheckStringsB.decode(encodedData, 307, 24, 2255), e);
            }
        }
        super.onDestroy();
    }

    /**
     * Each decode call reads the slice that starts at its first number and runs for its second
     * number, with a third per-call number. For example, the log tag is the 9 values at 0–8, and
     * the prefix is the 32 values at 9–40. The slices follow one another in call order, except the
     * missing-binder message, which sits at 256–285 between the slices of the onBind failure
     * message and the onDestroy method name.
     */
    private static final short[] encodedData = {2282, 2256, 2241, 2297, 2263, 2240, 2268, 2263, 2270, 2140, 2150, 2170, 2169, 2164, 2145, 2160, 2161, 2101, 2150, 2160, 2151, 2147, 2172, 2166, 2160, 2101, 2147, 2160, 2151, 2172, 2163, 2172, 2160, 2161, 2101, 2167, 2144, 2172, 2169, 2161, 2088, 2452, 2456, 2458, 2521, 2447, 2453, 2436, 2521, 2432, 2450, 2453, 2460, 2462, 2435, 2521, 2492, 2482, 2469, 2489, 2482, 2491, 2472, 2485, 2488, 2488, 2467, 2468, 2467, 2469, 2486, 2471, 3177, 3193, 3172, 3168, 3182, 3193, 576, 631, 636, 630, 631, 608, 631, 608, 562, 625, 627, 636, 636, 637, 614, 562, 625, 634, 627, 636, 629, 631, 562, 637, 613, 636, 631, 608, 573, 624, 615, 635, 638, 630, 3270, 3274, 3275, 3267, 3276, 3266, 3280, 3287, 3264, 3307, 3268, 3281, 3276, 3283, 3264, 3305, 3276, 3271, 3287, 3268, 3287, 3292, 732, 717, 730, 734, 715, 730, 764, 727, 726, 723, 731, 2063, 2138, 2118, 2123, 2066, 2702, 2754, 2763, 2767, 2781, 2763, 2814, 2759, 2752, 2752, 2763, 2762, 2707, 2778, 2780, 2779, 2763, 2460, 2475, 2464, 2474, 2475, 2492, 2475, 2492, 2542, 2476, 2465, 2465, 2490, 2493, 2490, 2492, 2479, 2494, 2542, 2472, 2479, 2471, 2466, 2475, 2474, 2542, 2476, 2475, 2472, 2465, 2492, 2475, 2542, 2493, 2475, 2492, 2488, 2471, 2477, 2475, 2542, 2470, 2479, 2464, 2474, 2465, 2472, 2472, 1263, 1244, 1227, 1232, 1247, 1232, 1244, 1245, 1177, 1234, 1244, 1227, 1239, 1244, 1237, 1177, 1227, 1244, 1239, 1245, 1244, 1227, 1244, 1227, 1177, 1243, 1238, 1238, 1229, 1226, 1229, 1227, 1240, 1225, 1177, 1247, 1240, 1232, 1237, 1244, 1245, 2175, 2139, 2113, 2113, 2139, 2140, 2133, 2066, 2138, 2141, 2113, 2118, 2066, 2137, 2135, 2112, 2140, 2135, 2142, 2066, 2129, 2131, 2114, 2131, 2128, 2139, 2142, 2139, 2118, 2123, 580, 581, 595, 596, 594, 591, 601, 611, 584, 585, 588, 580, 3293, 3303, 3318, 3278, 3296, 3319, 3307, 3296, 3305, 2205, 2218, 2209, 2219, 2218, 2237, 2218, 2237, 2287, 2235, 2218, 2222, 2237, 2219, 2208, 2232, 2209, 2287, 2217, 2222, 2214, 2211, 2218, 2219};
}
