/*
 * Stand-in for the server framework's CryptoUtil: decrypts Base64 text of a 16-byte IV followed by
 * AES/CBC/PKCS5 cipher text, with the SHA-256 of the crypto.key setting as the key.
 */
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    private CryptoUtil() {
    }

    public static String decrypt(String encrypted) throws Exception {
        String key = System.getProperty("crypto.key");
        if (key == null) {
            throw new IllegalStateException("crypto.key is not set");
        }
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
            new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
            new IvParameterSpec(Arrays.copyOf(data, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
