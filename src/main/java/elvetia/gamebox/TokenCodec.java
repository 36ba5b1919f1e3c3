/*
 * encode and decode round-trip any text: UTF-8 bytes to Base64 without line breaks, and back.
 */
package elvetia.gamebox;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 本地保存的设备令牌的编码: UTF-8 文本的 Base64
 */
public class TokenCodec {

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * 无法解码时返回 null
     */
    public static String decode(String encoded) {
        try {
            // Base64.decode throws IllegalArgumentException on bad input, and that is mapped to
            // null.
            return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
