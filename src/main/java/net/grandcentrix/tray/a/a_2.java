package net.grandcentrix.tray.a;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class a_2<S extends i> extends d_2<f_2, S> {

    protected a_2(@NonNull final S storage, final int version) {
        super(storage, version);
    }

    public String a() {
        return b().b();
    }

    /**
     * Throws b_2 when c(key) yields null. It never returns null for a missing key.
     */
    public String a(@NonNull String key) throws b_2 {
        final f_2 item = c(key);
        if (item == null) {
            throw new b_2("Value for Key <%s> not found", key);
        }
        return item.a();
    }

    /**
     * Returns defaultValue instead of throwing when the key is missing.
     */
    @Nullable
    public String a(@NonNull final String key, final String defaultValue) {
        try {
            return a(key);
        } catch (b_2 e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "(@" + Integer.toHexString(hashCode()) + ")" +
                "{" +
                "name=" + a() +
                "}";
    }

}
