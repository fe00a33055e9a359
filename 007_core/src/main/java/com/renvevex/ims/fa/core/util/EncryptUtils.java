/*
 * Converts text to and from Base64, AES, DES and block-wise RSA ciphertext. Encrypted forms are
 * always returned as Base64 text, and decrypted forms as UTF-8 text. Each AES or DES pair shares
 * getAESKey or getDESKey, so a key string is cut or left-padded with '0' the same way on both
 * sides; decryption works only with the same key string used to encrypt. The RSA methods take Key
 * objects, which getRSAPublickey and getRSAPrivatekey build from Base64 X.509 or PKCS#8 bytes.
 * Null or empty input always yields an empty string, and cipher failures are rethrown as
 * SystemException.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/*****************************************************
 * 加密解密工具类。提供对文本信息进行Base64、AES、DES、RSA加密。<br />
 * AES密钥必须是16位的，所以如果密钥长度不够，左侧以0填充；<br />
 * DES密钥必须是8位的，所以如果密钥长度不够，左侧以0填充。
*****************************************************/
public class EncryptUtils {
    /** AES加密算法。 */
    public static final String AES_ALGORITHM = "AES";
    /** AES密钥长度。 */
    public static final int AES_KEY_LEN = 16;
    /** DES加密算法。 */
    public static final String DES_ALGORITHM = "DES";
    /** DES密钥长度。 */
    public static final int DES_KEY_LEN = 8;
    /** RSA加密算法。 */
    public static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /** RSA每个加密块的最大字节数。 */
    private static final int RSA_KEY_LEN = 117;

    /** 默认产品私钥（Base64格式）。 */
    public static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

    /**
     * 将文本信息Base64加密。
     * @param input 文本信息
     * @return 密文文本
     */
    public static String encryptWithBase64(final String input) {
        // StringUtils.isNotEmpty treats null and "" alike, so both return "" instead of throwing.
        if (StringUtils.isNotEmpty(input)) {
            // The text is turned into UTF-8 bytes before Base64 encoding, and decryptWithBase64
            // decodes with the same charset, so non-ASCII text round-trips.
            return Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8));
        }

        return "";
    }

    /**
     * 将文本信息AES加密
     * @param input 文本信息
     * @param secretKey 密钥
     * @return 密文文本
     */
    public static String encryptWithAES(final String input, final String secretKey) {
        // Null or empty input skips key handling entirely, so secretKey is only read when there is
        // text to encrypt.
        if (StringUtils.isNotEmpty(input)) {
            try {
                // The key is fitted to 16 characters, e.g. "abc" becomes "0000000000000abc". A
                // null secretKey fails inside getAESKey with a NullPointerException, which the
                // catch below wraps.
                String key = getAESKey(secretKey);
                // 密钥
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AES_ALGORITHM);
                // 加解密算法/加密模式/填充类型
                Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
                // 设置为加密模式
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);

                // 加密
                byte[] encryptedBytes = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));

                // The ciphertext is binary, so it is Base64 encoded; decryptWithAES decodes the
                // Base64 before decrypting.
                return Base64.getEncoder().encodeToString(encryptedBytes);
            } catch (Exception ex) {
                // Checked cipher exceptions and runtime errors alike become an unchecked
                // SystemException that keeps the original message and cause.
                throw new SystemException(ex.getMessage(), ex);
            }
        }

        return "";
    }

    /**
     * 将文本信息DES加密
     * @param input 文本信息
     * @param secretKey 密钥
     * @return 密文文本
     */
    public static String encryptWithDES(final String input, final String secretKey) {
        if (StringUtils.isNotEmpty(input)) {
            try {
                // The key is fitted to 8 characters: a longer key keeps its last 8, e.g.
                // "0123456789" becomes "23456789", and a shorter one is left-padded with '0'.
                String key = getDESKey(secretKey);
                // 密钥
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), DES_ALGORITHM);
                // 加解密算法/加密模式/填充类型
                Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
                // 设置为加密模式
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);

                // 加密
                byte[] encryptedBytes = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));

                return Base64.getEncoder().encodeToString(encryptedBytes);
            } catch (Exception ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        }
        return "";
    }

    /**
     * 将文本信息RSA加密
     * @param input 文本信息
     * @param key 密钥
     * @return 密文文本
     */
    public static String encryptWithRSA(final String input, final Key key) {
        // The builder collects one Base64 segment per encrypted block, separated by commas. The
        // Base64 alphabet has no comma, so decryptWithRSA can split on it without ambiguity.
        StringBuilder sBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(input)) {
            try {
                // 加解密算法/加密模式/填充类型
                Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
                // A single Cipher serves every block, because each doFinal returns it to the state
                // set by init.
                cipher.init(Cipher.ENCRYPT_MODE, key);

                // 每个RSA加密块最大117字节。
                try (ByteArrayInputStream inputStream = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8))) {
                    // Blocks hold at most 117 bytes. That is the PKCS#1 v1.5 limit of modulus
                    // length minus 11, so a key whose modulus is shorter than 128 bytes makes
                    // doFinal fail on full blocks.
                    byte[] buffer = new byte[RSA_KEY_LEN];
                    int readCount = 0;
                    // The loop ends once a read returns zero or less. When reads return full
                    // buffers, 250 bytes give blocks of 117, 117 and 16, and so three
                    // comma-separated segments.
                    while ((readCount = CoreUtils.possibleRead(inputStream, buffer)) > 0) {
                        byte[] tempData;
                        // A full read is encrypted straight from the buffer. A shorter last read
                        // is copied to its exact length, so bytes left over from the previous
                        // block are not encrypted.
                        if (readCount == buffer.length) {
                            tempData = buffer;
                        } else {
                            tempData = Arrays.copyOf(buffer, readCount);
                        }

                        // The separator goes before every segment except the first, leaving no
                        // leading or trailing comma.
                        if (sBuilder.length() > 0) {
                            sBuilder.append(",");
                        }

                        byte[] enData = cipher.doFinal(tempData);
                        sBuilder.append(Base64.getEncoder().encodeToString(enData));
                    }
                }

                return sBuilder.toString();
            } catch (Exception ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        }

        return sBuilder.toString();
    }

    /**
     * 将Base64加密后的文本信息解密。
     * @param input 文本信息
     * @return 解密后的文本
     */
    public static String decryptWithBase64(final String input) {
        if (StringUtils.isNotEmpty(input)) {
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which this method
            // does not wrap.
            return new String(Base64.getDecoder().decode(input), StandardCharsets.UTF_8);
        }

        return "";
    }

    /**
     * 将AES加密后的文本信息解密。
     * @param input 文本信息
     * @param secretKey 密钥
     * @return 解密后的文本
     */
    public static String decryptWithAES(final String input, final String secretKey) {
        if (StringUtils.isNotEmpty(input)) {
            try {
                String key = getAESKey(secretKey);
                // 密钥
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AES_ALGORITHM);
                // 加解密算法/加密模式/填充类型
                Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
                // 设置为解密模式
                cipher.init(Cipher.DECRYPT_MODE, keySpec);

                // Decoding happens inside the try, so malformed Base64 also surfaces as
                // SystemException. A key that differs from the one used by encryptWithAES leads to
                // a failure in doFinal or to different text.
                byte[] decodedBytes = Base64.getDecoder().decode(input);
                byte[] decryptedBytes = cipher.doFinal(decodedBytes);

                return new String(decryptedBytes, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        }

        return "";
    }

    /**
     * 将DES加密后的文本信息解密。
     * @param input 文本信息
     * @param secretKey 密钥
     * @return 解密后的文本
     */
    public static String decryptWithDES(final String input, final String secretKey) {
        if (StringUtils.isNotEmpty(input)) {
            try {
                String key = getDESKey(secretKey);
                // 密钥
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), DES_ALGORITHM);
                // 加解密算法/加密模式/填充类型
                Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
                // 设置为解密模式
                cipher.init(Cipher.DECRYPT_MODE, keySpec);

                // The input must be what encryptWithDES produced with the same key string after
                // padding or cutting.
                byte[] decodedBytes = Base64.getDecoder().decode(input);
                byte[] decryptedBytes = cipher.doFinal(decodedBytes);

                return new String(decryptedBytes, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        }

        return "";
    }

    /**
     * 将RSA加密后的文本信息解密。
     * @param input 文本信息
     * @param key 密钥
     * @return 解密后的文本
     */
    public static String decryptWithRSA(final String input, final Key key) {
        StringBuilder sBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(input)) {
            try {
                // 加解密算法/加密模式/填充类型
                Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, key);

                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    // The segments are decrypted in order and their bytes joined before any text
                    // is built. A multi-byte UTF-8 character split across two 117-byte blocks is
                    // therefore rebuilt whole.
                    String[] segList = input.split(",");
                    for (String value : segList) {
                        // Empty segments, as produced by a doubled or trailing comma, are skipped
                        // instead of failing.
                        if (StringUtils.isNotEmpty(value)) {
                            byte[] decodedBytes = Base64.getDecoder().decode(value);
                            outputStream.write(cipher.doFinal(decodedBytes));
                        }
                    }

                    sBuilder.append(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (Exception ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        }

        return sBuilder.toString();
    }

    /**
     * 获得RSA加密公钥。
     * @param base64Key Base64格式化后的公钥
     * @return RSA加密公钥对象
     * @throws InvalidKeySpecException 密钥定义异常
     * @throws NoSuchAlgorithmException 算法不存在异常
     */
    public static PublicKey getRSAPublickey(final String base64Key) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // The argument must be plain Base64 of the DER X.509 public-key bytes. The basic decoder
        // rejects PEM header lines and line breaks.
        byte[] keyBytes = Base64.getDecoder().decode(base64Key);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 获得RSA加密私钥。
     * @param base64Key Base64格式化后的私钥
     * @return RSA加密私钥对象
     * @throws InvalidKeySpecException 密钥定义异常
     * @throws NoSuchAlgorithmException 算法不存在异常
     */
    public static PrivateKey getRSAPrivatekey(final String base64Key) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // The argument must be plain Base64 of PKCS#8 private-key bytes; the same Base64 rules
        // apply as for the public key.
        byte[] keyBytes = Base64.getDecoder().decode(base64Key);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * 返回符合AES要求的密钥。
     * @param key 密钥
     * @return 符合要求的密钥
     */
    private static String getAESKey(final String key) {
        if (key.length() == AES_KEY_LEN) {
            return key;
        } else if (key.length() > AES_KEY_LEN) {
            // A longer key keeps only its rightmost 16 characters, so two keys that differ only in
            // their leading characters give the same AES key.
            return StringUtils.right(key, AES_KEY_LEN);
        } else {
            // Prepending sixteen zeros and taking the right 16 pads on the left, e.g. "key123"
            // becomes "0000000000key123".
            return StringUtils.right("0000000000000000" + key, AES_KEY_LEN);
        }
    }

    /**
     * 返回符合DES要求的密钥。
     * @param key 密钥
     * @return 符合要求的密钥
     */
    private static String getDESKey(final String key) {
        if (key.length() == DES_KEY_LEN) {
            return key;
        } else if (key.length() > DES_KEY_LEN) {
            // As with AES, only the rightmost characters count, here 8.
            return StringUtils.right(key, DES_KEY_LEN);
        } else {
            // A short key is left-padded to 8 characters, e.g. "ab" becomes "000000ab".
            return StringUtils.right("00000000" + key, DES_KEY_LEN);
        }
    }
}
