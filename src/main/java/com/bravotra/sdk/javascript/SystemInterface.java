package com.bravotra.sdk.javascript;

import android.content.Context;

/**
 * The object that scripts reach as System.
 */
public class SystemInterface {

    /**
     * The object keeps no fields, so it carries no state between scripts.
     */
    public SystemInterface(Context context) {
    }
}
