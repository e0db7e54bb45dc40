// Stand-in for Tray's storage, kept in memory; Tray is not served by any registry.
package net.grandcentrix.tray.a;

import java.util.HashMap;
import java.util.Map;

public class i implements c_2<f_2> {

    private final String name;
    private final Map<String, f_2> items = new HashMap<>();
    private int version;

    public i(String name) {
        this.name = name;
    }

    public String b() {
        return name;
    }

    @Override
    public int a() {
        return version;
    }

    @Override
    public f_2 a(String key) {
        return items.get(key);
    }

    @Override
    public boolean a(int position) {
        version = position;
        return true;
    }

    @Override
    public boolean a(String key, Object value) {
        items.put(key, new f_2(value == null ? null : String.valueOf(value)));
        return true;
    }

    @Override
    public boolean b(String key) {
        return items.remove(key) != null;
    }
}
