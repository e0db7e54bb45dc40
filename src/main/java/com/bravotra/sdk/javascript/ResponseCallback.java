/*
 * Receives a loaded script's outcome: an error, or null and the result.
 */
package com.bravotra.sdk.javascript;

public interface ResponseCallback {
    public void onEvalResult(Exception error, String result);
}
