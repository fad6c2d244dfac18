/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV held
 * in static fields, and carries ciphertext as Base64 text. Each call builds a fresh key and
 * Cipher, so calls share no mutable state. Any exception is printed and turned into an empty
 * result.
 */
package app.network;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private static final byte[] keyBytes = "REPLACE_WITH_KEY".getBytes();
    private static final byte[] ivBytes = new byte[0];

    public static String decrypt(String input) {
        String fallback = "";
        try {
            Key key = createKey();
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE; the input is Base64-decoded with flag 2 (NO_WRAP)
            // before decryption.
            instance.init(2, key, new IvParameterSpec(ivBytes));
            return new String(instance.doFinal(Base64.decode(input, 2)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return fallback;
        }
    }

    public static String encrypt(String input) {
        String fallback = "";
        try {
            Key key = createKey();
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE; flag 2 (NO_WRAP) keeps the Base64 output on a single
            // line.
            instance.init(1, key, new IvParameterSpec(ivBytes));
            return Base64.encodeToString(instance.doFinal(input.getBytes("UTF-8")), 2);
        } catch (Exception e) {
            e.printStackTrace();
            return fallback;
        }
    }

    private static Key createKey() throws Exception {
        return new SecretKeySpec(keyBytes, "AES");
    }
}
