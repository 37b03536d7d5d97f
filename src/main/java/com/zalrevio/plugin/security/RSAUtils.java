/*
 * Loads RSA keys from base64 text and encrypts or decrypts with PKCS#1 v1.5 padding in a single
 * doFinal, so plaintext is limited to the key size in bytes minus 11: a 1024-bit key takes at most
 * 128 - 11 = 117 bytes. convert prepares PEM text for the loaders, which decode through
 * Base64Utils.
 */
package com.zalrevio.plugin.security;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 加解密（PKCS#1 填充）
 */
public class RSAUtils {

    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * PEM 格式（含 BEGIN/END 行与换行）或纯 base64 的公钥转为纯 base64
     */
    public static String convert(String key) {
        // Removes each -----BEGIN ...----- or -----END ...----- marker whose label has no hyphen,
        // then all whitespace, so a PEM block with 64-character lines becomes one base64 string;
        // plain base64 loses only its whitespace.
        return key.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
    }

    /**
     * 由 base64 的 X.509 编码加载公钥
     */
    public static PublicKey loadPublicKey(String publicKey) throws Exception {
        // Expects the X.509 SubjectPublicKeyInfo encoding, as found in a "PUBLIC KEY" PEM block.
        return KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
    }

    /**
     * 由 base64 的 PKCS#8 编码加载私钥
     */
    public static PrivateKey loadPrivateKey(String privateKey) throws Exception {
        // Expects PKCS#8 encoding, as found in a "PRIVATE KEY" PEM block.
        return KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64Utils.decode(privateKey)));
    }

    public static byte[] encryptData(byte[] data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 encryption padding is random, so the same data encrypts differently each
        // time.
        return cipher.doFinal(data);
    }

    public static byte[] decryptData(byte[] data, PrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
