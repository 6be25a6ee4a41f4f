/*
 * Stand-in for the host platform: symmetric encryption with a text key (its UTF-8 bytes must give
 * keySize bits). GCM algorithms get a random 12-byte IV that is kept in front of the cipher text;
 * the result is Base64 text.
 */
package kd.bos.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MultiEncrypters {

    private static final int IV_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String algorithm, String key, int keySize, String text) {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] data = crypt(Cipher.ENCRYPT_MODE, algorithm, key, keySize, iv, text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + data.length).put(iv).put(data).array());
    }

    public static String decrypt(String algorithm, String key, int keySize, String text) {
        byte[] all = Base64.getDecoder().decode(text);
        byte[] iv = Arrays.copyOf(all, IV_LENGTH);
        byte[] data = crypt(Cipher.DECRYPT_MODE, algorithm, key, keySize, iv, Arrays.copyOfRange(all, IV_LENGTH, all.length));
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, String algorithm, String key, int keySize, byte[] iv, byte[] data) {
        if (key == null || key.getBytes(StandardCharsets.UTF_8).length * 8 != keySize) {
            throw new IllegalArgumentException("The key does not have " + keySize + " bits.");
        }
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm.split("/")[0]), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
