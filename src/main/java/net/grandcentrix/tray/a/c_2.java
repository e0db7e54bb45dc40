package net.grandcentrix.tray.a;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface c_2<T> {

    int a() throws e_2;

    /**
     * Returns null when nothing is stored under the key.
     */
    @Nullable
    T a(@NonNull String key);

    boolean a(int position);

    boolean a(@NonNull String key, @Nullable Object value);

    boolean b(@NonNull String key);
}
