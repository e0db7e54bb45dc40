/*
 * A Tray preference over a TrayStorage, named after the storage's module, that reads stored items
 * as strings through getPref and tells a missing key apart from a present one.
 */
package net.grandcentrix.tray.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class AbstractTrayPreference<S extends TrayStorage> extends Preferences<TrayItem, S> {

    protected AbstractTrayPreference(@NonNull final S storage, final int version) {
        super(storage, version);
    }

    public String getName() {
        return getStorage().getModuleName();
    }

    /**
     * Throws ItemNotFoundException when getPref(key) yields null. It never returns null for a
     * missing key.
     */
    public String getString(@NonNull String key) throws ItemNotFoundException {
        final TrayItem item = getPref(key);
        if (item == null) {
            throw new ItemNotFoundException("Value for Key <%s> not found", key);
        }
        return item.value();
    }

    @Nullable
    public String getString(@NonNull final String key, final String defaultValue) {
        try {
            // Only a missing key falls back to defaultValue; a found item's value is returned even
            // when a default is given.
            return getString(key);
        } catch (ItemNotFoundException e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        // Gives the simple class name, hashCode in hex and the module name, as in
        // MyPrefs(@1f){name=settings}.
        return getClass().getSimpleName() +
                "(@" + Integer.toHexString(hashCode()) + ")" +
                "{" +
                "name=" + getName() +
                "}";
    }

}
