package com.melneza.webkit;

/**
 * The answer to a JavaScript alert or confirm dialog. Exactly one of the two should be called.
 */
public interface JsResult {

    void confirm();

    void cancel();
}
