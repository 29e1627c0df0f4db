/*
 * Checks that PasswordCipher turns a password into stored text that hides it and differs on each
 * call. That text reads back only through a cipher built with the same arguments, and any changed
 * character is rejected.
 */
package com.drarevel.blinkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PasswordCipher, the cipher WifiFormController keeps saved Wi-Fi passwords with. */
@RunWith(RobolectricTestRunner.class)
public class PasswordCipherTest {
    @Test
    public void storedTextReadsBackOnlyWithTheSameKey() throws Exception {
        PasswordCipher cipher = new PasswordCipher(null, null);
        String stored = PasswordCipher.toStoredText(cipher.encrypt("pässwörd 1"));
        assertFalse(stored.contains("pässwörd"));
        // Encrypting the same text twice yields different stored text.
        assertNotEquals(stored, PasswordCipher.toStoredText(cipher.encrypt("pässwörd 1")));
        assertEquals("pässwörd 1", new PasswordCipher(null, null).decrypt(stored));

        assertThrows(GeneralSecurityException.class, () -> new PasswordCipher("another secret", null).decrypt(stored));
        // Puts a different letter at index 20, so the text is altered whatever character was
        // there.
        String tampered = (stored.charAt(20) == 'A' ? 'B' : 'A') + "";
        assertThrows(GeneralSecurityException.class,
                () -> cipher.decrypt(stored.substring(0, 20) + tampered + stored.substring(21)));
    }
}
