// Stand-in for Tray's exception for a missing key; Tray is not served by any registry.
package net.grandcentrix.tray.core;

public class ItemNotFoundException extends TrayException {

    public ItemNotFoundException(String format, Object... args) {
        super(String.format(format, args));
    }
}
