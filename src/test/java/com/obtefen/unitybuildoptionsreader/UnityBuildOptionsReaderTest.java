/*
 * Robolectric tests for the build options reader, a singleton whose instance field is cleared by
 * reflection before and after each test so that init reads the app's options anew. One test reads
 * the flags and decrypts the bundled public key. The other checks that Security.decrypt refuses
 * input that is not a whole number of blocks with IllegalBlockSizeException, and that
 * getDecryptedPublicKey then returns null.
 */
package com.obtefen.unitybuildoptionsreader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import javax.crypto.IllegalBlockSizeException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UnityBuildOptionsReaderTest {
    /** The reader is a process-wide singleton: each test starts, and leaves it, freshly read. */
    public static void forgetReader() throws Exception {
        Field instance = UnityBuildOptionsReader.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // A static field is set with null as the target object.
        instance.set(null, null);
    }

    @Before
    @After
    public void resetReader() throws Exception {
        forgetReader();
    }

    @Test
    public void readsTheBuildOptionsAndDecryptsTheKey() throws Exception {
        UnityBuildOptionsReader reader = UnityBuildOptionsReader.getInstance();
        reader.init(RuntimeEnvironment.getApplication());

        assertFalse(reader.isBuildMadeForHuawei());
        assertFalse(reader.wasAPKExpansionFilesUsed());
        assertEquals("PLACEHOLDER_PUBLIC_KEY_NOT_A_REAL_KEY", reader.getDecryptedPublicKey());
    }

    @Test
    public void refusesInputThatIsNoWholeNumberOfBlocks() throws Exception {
        try {
            new Security().decrypt("AAAAAAAAAAAAAAAAAAAA"); // 15 bytes
            fail("decrypted a partial block");
        } catch (IllegalBlockSizeException expected) {
        }

        UnityBuildOptionsReader reader = UnityBuildOptionsReader.getInstance();
        reader.init(RuntimeEnvironment.getApplication());
        Field key = UnityBuildOptionsReader.class.getDeclaredField("_base64EncryptedPublicKey");
        key.setAccessible(true);
        // The key is replaced after init, so getDecryptedPublicKey decrypts when it is called, and
        // turns the failure into null.
        key.set(reader, "AAAAAAAAAAAAAAAAAAAA");
        assertNull(reader.getDecryptedPublicKey());
    }
}
