package com.melneza.webkit;

/**
 * The answer to a JavaScript prompt; confirm(String) hands the entered value back to the page.
 */
public interface JsPromptResult extends JsResult {

    void confirm(String result);
}
