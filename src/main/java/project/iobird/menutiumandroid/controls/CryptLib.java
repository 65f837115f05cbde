package project.iobird.menutiumandroid.controls;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes for the order and payment signatures, and the AES decryption of scanned loyalty codes.
 */
public class CryptLib {

    public static String sha512Hash(String text) {
        return hex(digest("SHA-512", text));
    }

    public static String sha1Hash(String text) {
        return hex(digest("SHA-1", text));
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is missing", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * AES/CBC/PKCS5 with the SHA-256 of the key (its first 32 hex digits as bytes) and the iv;
     * the cipher text is Base64.
     */
    public String decryptSimple(String cipherText, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) {
        String hash = hex(digest("SHA-256", key));
        return new SecretKeySpec(hash.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES");
    }
}
