package com.bravotra.sdk.runnables;

import android.content.Context;
import android.util.Log;

/**
 * A Runnable whose work, runSafely(), can't take the app down: whatever it throws is caught and
 * logged.
 */
public abstract class SafeRunnable implements Runnable {

    public SafeRunnable(Context context) {
    }

    public abstract void runSafely();

    /**
     * Final, so a subclass can't skip the catch. Throwable rather than Exception also catches
     * errors such as OutOfMemoryError.
     */
    @Override
    public final void run() {
        try {
            runSafely();
        } catch (Throwable t) {
            Log.e("BravoTra.SafeRunnable", "task failed", t);
        }
    }
}
