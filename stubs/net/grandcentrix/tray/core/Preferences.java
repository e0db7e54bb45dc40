// Stand-in for Tray's preferences base; Tray is not served by any registry.
package net.grandcentrix.tray.core;

public abstract class Preferences<T, S extends PreferenceStorage<T>> {

    private final S storage;
    private final int version;

    protected Preferences(S storage, int version) {
        this.storage = storage;
        this.version = version;
    }

    public S getStorage() {
        return storage;
    }

    public T getPref(String key) {
        return storage.get(key);
    }
}
