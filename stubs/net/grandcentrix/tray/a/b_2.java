// Stand-in for Tray's exception for a missing key; Tray is not served by any registry.
package net.grandcentrix.tray.a;

public class b_2 extends e_2 {

    public b_2(String format, Object... args) {
        super(String.format(format, args));
    }
}
