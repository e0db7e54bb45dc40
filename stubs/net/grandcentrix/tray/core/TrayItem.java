// Stand-in for Tray's stored item; Tray is not served by any registry.
package net.grandcentrix.tray.core;

public class TrayItem {

    private final String value;

    public TrayItem(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
