/*
 * Encrypts and decrypts text with one fixed AES key, giving and taking Base64 with no line breaks,
 * so passing encrypt's output to decrypt returns the original UTF-8 text. A fresh Cipher is made
 * on every call.
 */
package com.galsavo.google.billing.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's encryption of request and response bodies: AES, as Base64 text.
 */
public class RequestSigner {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * The key bytes come from String.getBytes with the platform's default charset.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("g7Nk7Fn4Jd7Vd2Bu".getBytes(), "AES");

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.encodeToString(cipher.doFinal(text.getBytes("utf-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "utf-8");
    }
}
