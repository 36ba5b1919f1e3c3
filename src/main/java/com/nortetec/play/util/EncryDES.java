/*
 * Encrypts text with single DES under a fixed built-in key and returns lower-case hex. It also
 * computes a file digest with an algorithm the caller chooses. Both results go through the shared
 * toHex helper.
 */
package com.nortetec.play.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import elvetia.gamebox.StreamCloser;

/**
 * DES encoding of the library check's body (hex text) and file digests.
 */
public class EncryDES {
    /* 客户在平台注册的 DES 密钥 */
    private static final String DEFAULT_KEY = "YOUR_DES_KEY";

    /**
     * The key and cipher are built again on every call, and exceptions reach the caller. With
     * PKCS5 padding, 5 bytes of text give 8 bytes (16 hex characters), and 8 bytes give 16 bytes.
     */
    public String encrypt(String text) throws Exception {
        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DEFAULT_KEY.getBytes(StandardCharsets.UTF_8)));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lower-case hex digest of the file, or null when it can't be read.
     */
    public static String getMd5(File file, String algorithm) {
        // Stays null until the stream opens; closeQuietly ignores null, so the finally block is
        // fine if opening fails.
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // The file is read in 8 KiB chunks rather than held whole in memory. The algorithm
            // argument picks the digest, so SHA-256 gives 64 hex characters. An unknown algorithm
            // name ends in the null return.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            StreamCloser.closeQuietly(in);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive, so byte -1 becomes ff, not
            // ffffffff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
