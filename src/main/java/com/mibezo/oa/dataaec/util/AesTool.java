/*
 * Turns text into AES ciphertext sent as one-line Base64 and back, using the built-in key text or
 * a caller's. digest hashes any key text to 16 MD5 bytes, which become the 128-bit AES key, and
 * cipher builds a fresh cipher for every call. Failures print a stack trace and return null.
 */
package com.mibezo.oa.dataaec.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求数据加解密：AES 加密后以 Base64 文本传输。密钥文本经 MD5 得到 128 位 AES 密钥。
 * 出错时返回 null。
 */
public class AesTool {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String DEFAULT_KEY = "mibezo-oa-mobile";

    /**
     * 以内置密钥加密
     */
    public static String encode(String content) {
        return encode(content, DEFAULT_KEY);
    }

    /**
     * 以内置密钥解密
     */
    public static String decode(String content) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, DEFAULT_KEY)
                    .doFinal(Base64.decode(content, Base64.NO_WRAP));
            return new String(plain, UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 以指定密钥加密
     */
    public static String encode(String content, String key) {
        try {
            byte[] secret = cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(UTF8));
            // PKCS5 padding rounds up to whole 16-byte blocks: 5 bytes of UTF-8 become 16 bytes
            // and 24 Base64 characters, while exactly 16 bytes gain a full pad block and become
            // 32.
            return Base64.encodeToString(secret, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MD5 摘要，小写十六进制
     */
    public static String md5(String content) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(content)) {
            // Masking with 0xff keeps negative bytes positive, so -1 prints as ff; the result is
            // always 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] digest(String content) {
        try {
            // String.valueOf turns a null argument into the text "null", which is then hashed like
            // any other text.
            return MessageDigest.getInstance("MD5").digest(String.valueOf(content).getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest(key), "AES"));
        return cipher;
    }
}
