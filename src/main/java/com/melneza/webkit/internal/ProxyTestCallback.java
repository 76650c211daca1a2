package com.melneza.webkit.internal;

import com.melneza.webkit.ProxyException;

/**
 * What an engine reports for one proxy test. matchedRuleIndex is the index of the rule that carried
 * the request, or negative when none did.
 */
public interface ProxyTestCallback {
    void onSuccess(int status, String[] outputKeys, String[] outputValues, byte[] body, String finalUrl, long durationMs, int matchedRuleIndex);

    void onFailure(ProxyException.Code error);
}
