// Stand-in for Tray's checked exception; Tray is not served by any registry.
package net.grandcentrix.tray.core;

public class TrayException extends Exception {

    public TrayException(String message) {
        super(message);
    }
}
