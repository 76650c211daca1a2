package com.melneza.webkit.internal;

/**
 * Reports once whether the engine applied or cleared a proxy override.
 */
public interface ProxyOperationCallback {
    void onComplete(boolean success);
}
