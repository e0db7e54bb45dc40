/*
 * A keyed store of values with a version number; put, remove and setVersion report success as
 * booleans, and get may yield null.
 */
package net.grandcentrix.tray.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface PreferenceStorage<T> {

    int getVersion() throws TrayException;

    @Nullable
    T get(@NonNull String key);

    boolean setVersion(int version);

    boolean put(@NonNull String key, @Nullable Object value);

    boolean remove(@NonNull String key);
}
