/*
 * Encrypts or decrypts whole files with AES in CBC mode, both directions going through crypt. The
 * key is the SHA-256 digest of the UTF-8 key string, so any string gives a 32-byte AES-256 key.
 * Encryption writes 16 random IV bytes and then the ciphertext, and decryption reads those first
 * 16 bytes back as the IV, so it expects files laid out as encrypt writes them. Example: a 5-byte
 * file encrypts to 16 IV bytes plus one padded 16-byte block, 32 bytes in all.
 */
package com.zalrevio.plugin.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 文件加解密：密钥为 key 字符串的 SHA-256 摘要，CBC 模式，随机 IV 写在密文开头
 */
public class AESUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Equals the AES block size, which a CBC IV must match.
     */
    private static final int IV_LENGTH = 16;

    public static void encrypt(String srcFile, String destFile, String key) throws Exception {
        crypt(Cipher.ENCRYPT_MODE, srcFile, destFile, key);
    }

    public static void decrypt(String srcFile, String destFile, String key) throws Exception {
        crypt(Cipher.DECRYPT_MODE, srcFile, destFile, key);
    }

    private static void crypt(int mode, String srcFile, String destFile, String key) throws Exception {
        // The same key string yields the same key on both sides, at the digest's fixed 32 bytes.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        byte[] iv = new byte[IV_LENGTH];
        InputStream in = new FileInputStream(srcFile);
        OutputStream out = new FileOutputStream(destFile);
        try {
            if (mode == Cipher.ENCRYPT_MODE) {
                // A fresh IV per file makes two encryptions of the same content differ.
                new SecureRandom().nextBytes(iv);
                out.write(iv);
            } else {
                in.read(iv);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            OutputStream cipherOut = new CipherOutputStream(out, cipher);
            // Data pass through the cipher in 8 KB chunks, so memory use does not grow with file
            // size.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                cipherOut.write(buffer, 0, len);
            }
            // Closing the cipher stream processes the final block, adding padding on encrypt and
            // removing it on decrypt; it also closes out.
            cipherOut.close();
        } finally {
            // Both streams close even when the cipher fails; closing out a second time has no
            // effect.
            in.close();
            out.close();
        }
    }
}
