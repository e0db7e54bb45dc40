/*
 * Checked exception raised when the WebView engine cannot be created.
 */
package com.bravotra.sdk.javascript;

public class JavascriptException extends Exception {
    public JavascriptException() {}

    public JavascriptException(String message)
    {
        super(message);
    }

}
