// Stand-in for Tray's storage, kept in memory; Tray is not served by any registry.
package net.grandcentrix.tray.core;

import java.util.HashMap;
import java.util.Map;

public class TrayStorage implements PreferenceStorage<TrayItem> {

    private final String moduleName;
    private final Map<String, TrayItem> items = new HashMap<>();
    private int version;

    public TrayStorage(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public TrayItem get(String key) {
        return items.get(key);
    }

    @Override
    public boolean setVersion(int version) {
        this.version = version;
        return true;
    }

    @Override
    public boolean put(String key, Object value) {
        items.put(key, new TrayItem(value == null ? null : String.valueOf(value)));
        return true;
    }

    @Override
    public boolean remove(String key) {
        return items.remove(key) != null;
    }
}
