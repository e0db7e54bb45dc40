package net.grandcentrix.tray.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TrayPreferenceTest {

    @Test
    public void readsStoredValuesAndDefaultsAndNamesItsStorage() throws Exception {
        i storage = new i("settings");
        storage.a("theme", "dark");
        a_2<i> prefs = new a_2<i>(storage, 1) {
        };
        assertEquals("settings", prefs.a());
        assertEquals("dark", prefs.a("theme"));
        assertEquals("light", prefs.a("missing", "light"));
        try {
            prefs.a("missing");
            fail();
        } catch (b_2 e) {
            assertEquals("Value for Key <missing> not found", e.getMessage());
        }
    }
}
