package com.drarevel.blinkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** k, the cipher WifiFormController keeps saved Wi-Fi passwords with. */
@RunWith(RobolectricTestRunner.class)
public class PasswordCipherTest {
    @Test
    public void storedTextReadsBackOnlyWithTheSameKey() throws Exception {
        k cipher = new k(null, null);
        String stored = k.a(cipher.d("pässwörd 1"));
        assertFalse(stored.contains("pässwörd"));
        assertNotEquals(stored, k.a(cipher.d("pässwörd 1")));
        assertEquals("pässwörd 1", new k(null, null).c(stored));

        assertThrows(GeneralSecurityException.class, () -> new k("another secret", null).c(stored));
        String tampered = (stored.charAt(20) == 'A' ? 'B' : 'A') + "";
        assertThrows(GeneralSecurityException.class,
                () -> cipher.c(stored.substring(0, 20) + tampered + stored.substring(21)));
    }
}
