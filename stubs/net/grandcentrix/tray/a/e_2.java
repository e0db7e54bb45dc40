// Stand-in for Tray's checked exception; Tray is not served by any registry.
package net.grandcentrix.tray.a;

public class e_2 extends Exception {

    public e_2(String message) {
        super(message);
    }
}
