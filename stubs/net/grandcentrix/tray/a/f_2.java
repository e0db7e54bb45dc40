// Stand-in for Tray's stored item; Tray is not served by any registry.
package net.grandcentrix.tray.a;

public class f_2 {

    private final String value;

    public f_2(String value) {
        this.value = value;
    }

    public String a() {
        return value;
    }
}
