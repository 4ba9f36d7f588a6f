/*
 * Checks that TVCrypto round-trips text, including non-ASCII characters, under one TVPrefs.key,
 * and gives a fixed output for a fixed input. It also checks that decrypt returns null under
 * another key and for input that is not Base64 or is too short.
 */
package com.ralleren.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVCryptoTest {
    @Test
    public void decryptReturnsWhatEncryptGaveUnderTheSameKeyOnly() {
        // TVCrypto reads this static key at each call, so changing it between calls changes the
        // result.
        TVPrefs.key = "demo-key";
        String secret = TVCrypto.encrypt("mot de passe é");
        // A fixed expected value pins the output, which holds only because the same input and key
        // always encrypt to the same text.
        assertEquals("i7poxhohpVHzDGDIIDiF+w==", TVCrypto.encrypt("1234"));
        assertNotEquals("mot de passe é", secret);
        assertEquals("mot de passe é", TVCrypto.decrypt(secret));

        TVPrefs.key = "other-key";
        assertNull(TVCrypto.decrypt(secret));
        assertNull(TVCrypto.decrypt("not base64 output!"));
        assertNull(TVCrypto.decrypt("AAAA"));
    }
}
