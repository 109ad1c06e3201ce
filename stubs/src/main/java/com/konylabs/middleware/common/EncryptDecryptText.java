/*
 * Stand-in for the middleware runtime's secret cipher (com.konylabs.middleware), which no registry
 * serves: AES-GCM under a key derived from the system property middleware.secret (default
 * "middleware"), as Base64 text. Values encrypted by the real runtime do not decrypt here.
 */
package com.konylabs.middleware.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class EncryptDecryptText {

    private static final int IV_LENGTH = 12;

    public static String encryptText(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeBase64String(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (Exception e) {
            throw new IllegalStateException("Could not encrypt the text", e);
        }
    }

    public static String decryptText(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] data = Base64.decodeBase64(text);
            byte[] iv = Arrays.copyOf(data, IV_LENGTH);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Could not decrypt the text", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(System.getProperty("middleware.secret", "middleware").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
