/*
 * Runs the AES file and RSA string actions through CordovaHost and checks round trips and error
 * results. The file tests encrypt a file in the app's files folder, confirm the output differs
 * from the input, then decrypt and compare bytes, and separately check the messages for a missing
 * source and an empty destination. The RSA test makes a fresh key pair, passes the public key as
 * PEM with line breaks and the private key as single-line base64, and feeds the encrypted text
 * back for decryption.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

/** AES file and RSA string actions. */
@RunWith(RobolectricTestRunner.class)
public class MUtilsSecurityTest {
    private CordovaHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        dir = host.activity.getFilesDir();
    }

    @Test
    public void encryptFileThenDecryptFile() throws Exception {
        // Chinese text checks that multi-byte UTF-8 content survives the round trip.
        byte[] plain = "plain file content, 明文内容".getBytes("UTF-8");
        File src = new File(dir, "plain.txt");
        Files.write(src.toPath(), plain);
        File encrypted = new File(dir, "plain.enc");
        File decrypted = new File(dir, "plain.dec");

        assertEquals("OK:OK", host.exec("encryptFile", src.getPath(), encrypted.getPath()));
        assertFalse(Arrays.equals(plain, Files.readAllBytes(encrypted.toPath())));
        assertEquals("OK:OK", host.exec("decryptFile", encrypted.getPath(), decrypted.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));
    }

    @Test
    public void encryptAndDecryptFileRefuseMissingSourceOrEmptyDest() throws Exception {
        String missing = new File(dir, "missing.txt").getPath();
        File src = new File(dir, "src.txt");
        Files.write(src.toPath(), new byte[]{1});
        // A missing source gets the same message in both directions, while an empty destination
        // gets a message per direction.
        assertEquals("Error:文件不存在", host.exec("encryptFile", missing, src.getPath() + ".enc"));
        assertEquals("Error:文件加密后路径不能为空", host.exec("encryptFile", src.getPath(), ""));
        assertEquals("Error:文件不存在", host.exec("decryptFile", missing, src.getPath() + ".dec"));
        assertEquals("Error:文件解密后路径不能为空", host.exec("decryptFile", src.getPath(), ""));
    }

    @Test
    public void encryptStringWithRSAThenDecrypt() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits allow up to 117 bytes of plaintext, ample for the short test string.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // A MIME encoder with 64-character lines, plus header and footer, builds text shaped like
        // a PEM file.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        // The private key goes as unbroken base64 of its PKCS#8 encoding.
        String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());

        String encrypted = host.exec("encryptStringWithRSA", pem, "RSA 明文");
        assertTrue(encrypted, encrypted.startsWith("OK:"));
        // substring(3) drops "OK:" and passes the encrypted text back unchanged.
        assertEquals("OK:RSA 明文", host.exec("decryptStringWithRSA", privateKey, encrypted.substring(3)));
        // Text that is no key must produce an Error result.
        assertTrue(host.exec("encryptStringWithRSA", "not a key", "text").startsWith("Error:"));
    }
}
