/*
 * Checks that a preference over the in-memory TrayStorage reports the storage's module name,
 * returns stored strings, falls back to a given default, and throws ItemNotFoundException when a
 * key is missing and no default is given.
 */
package net.grandcentrix.tray.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TrayPreferenceTest {

    @Test
    public void readsStoredValuesAndDefaultsAndNamesItsStorage() throws Exception {
        TrayStorage storage = new TrayStorage("settings");
        storage.put("theme", "dark");
        AbstractTrayPreference<TrayStorage> prefs = new AbstractTrayPreference<TrayStorage>(storage, 1) {
        };
        assertEquals("settings", prefs.getName());
        assertEquals("dark", prefs.getString("theme"));
        assertEquals("light", prefs.getString("missing", "light"));
        try {
            prefs.getString("missing");
            fail();
        } catch (ItemNotFoundException e) {
            // The message names the missing key inside angle brackets.
            assertEquals("Value for Key <missing> not found", e.getMessage());
        }
    }
}
