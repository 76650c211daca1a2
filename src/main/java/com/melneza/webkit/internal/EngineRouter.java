/*
 * Wraps an EngineFactory, reads its EngineInfo once at construction, and gates engine creation by
 * the engine type in that info. createEngine first checks the requested profile against the type.
 * It then asks the factory for a backend and pairs that backend with this router in an
 * EngineHandle.
 */
package com.melneza.webkit.internal;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.EngineType;
import com.melneza.webkit.WebView;

import org.tukaani.xz.simple.SimpleStringsA;

public final class EngineRouter {
    private static final short[] encodedStrings = {2715, 2746, 2745, 2750, 2730, 2739, 2731, 1982, 1948, 1921, 1928, 1927, 1922, 1931, 1949, 1998, 1948, 1931, 1951, 1947, 1927, 1948, 1931, 1998, 1946, 1926, 1931, 1998, 1974, 1964, 1981, 1998, 1931, 1920, 1929, 1927, 1920, 1931};
    public final EngineFactory factory;
    public final EngineInfo info;

    public EngineRouter(EngineFactory factory) {
        this.factory = factory;
        // getEngineInfo is called only here, once; every later type check reads this cached
        // reference.
        this.info = factory.getEngineInfo();
    }

    public boolean isXbsEngine() {
        return this.info.getEngineType() == EngineType.XBS;
    }

    public EngineHandle createEngine(WebView owner, String profile) throws EngineInitializationException {
        // Engines other than XBS accept only the single profile name decoded here. Any
        // other name, including null, throws before the factory is called.
        if(!this.isXbsEngine() && !SimpleStringsA.decode(encodedStrings, 0, 7, 2783).equals(profile)) {
            throw new UnsupportedOperationException(SimpleStringsA.decode(encodedStrings, 7, 31, 2030));
        }

        // For an XBS engine any profile, null included, reaches the factory. If create throws, the
        // exception propagates and no handle is built.
        return new EngineHandle(this, this.factory.create(owner, profile));
    }

    public static final class EngineHandle {
        public final EngineRouter router;
        public final EngineBackend backend;

        /**
         * A private constructor means handles can be made only by the enclosing router's
         * createEngine.
         */
        private EngineHandle(EngineRouter router, EngineBackend backend) {
            this.router = router;
            this.backend = backend;
        }
    }
}
