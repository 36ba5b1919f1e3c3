/*
 * Encrypts with Triple DES in CBC mode with PKCS5 padding, taking either raw key and IV bytes or,
 * through encryptToBase64, a UTF-8 key string plus a long that becomes the IV. The Base64 variant
 * encodes the ciphertext to text.
 */
package elvetia.gamebox;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {
    /**
     * DESedeKeySpec uses the first 24 key bytes and throws if fewer are given. The IV must be 8
     * bytes, the DES block size. Any failure is wrapped in a SecurityException.
     */
    public static byte[] desEncrypt(byte[] key, byte[] ivBytes, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
            SecretKey keyResult = factory.generateSecret(new DESedeKeySpec(key));
            cipher.init(Cipher.ENCRYPT_MODE, keyResult, new IvParameterSpec(ivBytes));
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Base64.DEFAULT wraps long output across lines and ends with a newline, so the result may
     * contain line breaks.
     */
    public static String encryptToBase64(String key, long ivLong, String input) {
        try {
            byte[] iv = longToBytes(ivLong);
            byte[] output = desEncrypt(key.getBytes("utf-8"), iv, input.getBytes("utf-8"));
            return Base64.encodeToString(output, Base64.DEFAULT);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Big-endian order puts the most significant byte first: 1 becomes 00 00 00 00 00 00 00 01,
     * the 8 bytes the IV needs.
     */
    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(x);
        return buffer.array();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
