/*
 * RSA with PKCS#1 v1.5 padding, using a public key rebuilt on each call from an exponent and a hex
 * modulus. Data is cut into pieces that each fit one RSA operation, every piece gets its own
 * doFinal, and the outputs are joined. encrypt goes from UTF-8 text to Base64; decrypt goes the
 * other way.
 */
package elvetia.gamebox;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA(PKCS#1) 与设备通信: 用公钥加密发出的消息, 用公钥解开设备以私钥加密的消息.
 * 长文本分块处理, 结果为 Base64 文本. 无法加密或解开时返回空串.
 */
public class CipherUtils {

    /**
     * PKCS#1 v1.5 padding takes at least 11 bytes of each block, so a plaintext piece can be at
     * most the key size minus 11.
     */
    private static final int PADDING_SIZE = 11;

    public static String encrypt(String text, int exponent, String modulusHex) {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, exponent, modulusHex);
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            // For a 1024-bit modulus keySize is 128, so text goes in 117-byte pieces. 300 bytes
            // become pieces of 117, 117 and 66, giving 384 bytes of ciphertext.
            byte[] out = doBlocks(cipher, data, keySize(modulusHex) - PADDING_SIZE);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String text, int exponent, String modulusHex) {
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, exponent, modulusHex);
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            // Each ciphertext block is exactly the key size, so decryption splits at the full key
            // size.
            return new String(doBlocks(cipher, data, keySize(modulusHex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher createCipher(int mode, int exponent, String modulusHex) throws Exception {
        // The modulus is parsed as hex. A string that is not hex throws, which ends in the empty
        // result.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulusHex, 16), BigInteger.valueOf(exponent));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher;
    }

    private static int keySize(String modulusHex) {
        // Byte length of the modulus, rounded up: 1024 bits gives (1024+7)/8 = 128, and 1023 bits
        // also gives 128.
        return (new BigInteger(modulusHex, 16).bitLength() + 7) / 8;
    }

    private static byte[] doBlocks(Cipher cipher, byte[] data, int blockSize) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            // Zero-length input runs no pieces and produces zero output bytes.
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
