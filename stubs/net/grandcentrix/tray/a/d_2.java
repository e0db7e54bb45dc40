// Stand-in for Tray's preferences base; Tray is not served by any registry.
package net.grandcentrix.tray.a;

public abstract class d_2<T, S extends c_2<T>> {

    private final S storage;
    private final int version;

    protected d_2(S storage, int version) {
        this.storage = storage;
        this.version = version;
    }

    public S b() {
        return storage;
    }

    public T c(String key) {
        return storage.a(key);
    }
}
