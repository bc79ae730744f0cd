/*
 * Checks that Real43Credentials.save writes a login record to last-login.bin in the no-backup
 * directory and that load reads it back, with keys kept in the stub AndroidKeyStore. Broken,
 * foreign or keyless records load as an empty string, while a tampered body throws.
 */
package com.dorlanex.real43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Real43CredentialsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getNoBackupFilesDir(), "last-login.bin");

    static {
        // Must run before any save or KeyStore lookup; Security ignores a second provider of the
        // same name.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @Test
    public void loadGivesBackTheLastSavedLogin() throws Exception {
        Real43Credentials.save(app, "first@example.org");
        Real43Credentials.save(app, "second@example.org");
        // The record's first byte stays 12, and only the later login comes back.
        assertEquals(12, Files.readAllBytes(file.toPath())[0]);
        assertEquals("second@example.org", Real43Credentials.load(app));
    }

    @Test
    public void loadRefusesMissingShortForeignOrKeylessRecordsAndThrowsOnTampering() throws Exception {
        assertEquals("", Real43Credentials.load(app));
        Real43Credentials.save(app, "player@example.org");
        byte[] blob = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(blob, 29));
        assertEquals("", Real43Credentials.load(app));
        blob[0] = 16;
        Files.write(file.toPath(), blob);
        assertEquals("", Real43Credentials.load(app));
        blob[0] = 12;
        // The first byte goes back to 12 and one bit in byte 13 is flipped, so the tag check fails
        // and load lets that exception out.
        blob[13] ^= 1;
        Files.write(file.toPath(), blob);
        assertThrows(AEADBadTagException.class, () -> Real43Credentials.load(app));

        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // The file still holds the tampered bytes, so getting an empty string here means load
        // gives up on a missing key before it decrypts.
        keys.deleteEntry("Real43.LastLogin.v1");
        assertEquals("", Real43Credentials.load(app));
    }
}
