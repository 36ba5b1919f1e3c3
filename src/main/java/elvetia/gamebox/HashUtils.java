/*
 * Returns the MD5 of the UTF-8 bytes of the text as 32 hex characters, in lower or upper case
 * depending on the flag.
 */
package elvetia.gamebox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要, 以十六进制文本返回
 */
public class HashUtils {

    /**
     * A null text throws NullPointerException.
     */
    public static String digest(String text, boolean upperCase) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path only signals a broken runtime
            // rather than returning a value.
            throw new IllegalStateException(e);
        }
    }
}
