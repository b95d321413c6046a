package app.dlna;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the push parameters and their replies: AES (ECB, PKCS5 padding) keyed with the key's
 * UTF-8 bytes cut or zero-padded to 16, the ciphertext in Base64.
 */
public class Crypto {

    public static String encrypt(String text, String key) {
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
