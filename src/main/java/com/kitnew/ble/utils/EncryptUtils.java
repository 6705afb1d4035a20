/*
 * Turns a string into the Base64 of its AES cipher text and back again. The same fixed KEY serves
 * both directions, so decrypt reverses only encrypt's own output. A new Cipher is made on each
 * call, so the methods share no cipher state.
 */
package com.kitnew.ble.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the hmac of a measurement: AES over the UTF-8 text, written as Base64.
 */
public class EncryptUtils {

    private static final byte[] KEY = "qn-scale-hmac-01".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String text) {
        try {
            // Any failure is raised as an IllegalStateException wrapping the cause. NO_WRAP keeps
            // the Base64 on one line.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text that encrypt was given; "" for text that it did not give.
     */
    public static String decrypt(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong length and bad padding all end here. An empty result therefore
            // cannot be told apart from an encrypted empty text.
            return "";
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
