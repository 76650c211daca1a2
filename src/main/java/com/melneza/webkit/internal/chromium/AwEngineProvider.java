package com.melneza.webkit.internal.chromium;

import com.melneza.webkit.internal.EngineFactory;

/**
 * The engine factory a kernel provides, plus what identifies its build. Loaded by name from the
 * kernel; the loaders compare these values before they initialize it.
 */
public interface AwEngineProvider extends EngineFactory {
    String getChromiumVersion();

    String getChromiumCommit();

    String getBuildId();

    int getApiVersion();

    /**
     * 0 when the kernel has no optional XR support; only version 1 takes the AR library.
     */
    int getOptionalXrContractVersion();

    boolean configureArCoreLibraryBytes(byte[] library);

    boolean configureArCoreLibraryFd(int fd);
}
