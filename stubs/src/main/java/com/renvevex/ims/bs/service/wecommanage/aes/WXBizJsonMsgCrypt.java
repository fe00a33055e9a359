/*
 * Stand-in (stubs/): small replacement for the enterprise-WeChat callback crypto library, which no
 * Maven Central package serves. It holds only the callback URL check (VerifyURL) that BsWecomModel
 * calls: the SHA1 signature check and the AES-CBC decryption the callback protocol prescribes.
 */
package com.renvevex.ims.bs.service.wecommanage.aes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Callback check of an enterprise-WeChat application.
 * <p>
 * The signature is the lower-case hex SHA1 of token, timestamp, nonce and the encrypted text,
 * sorted and joined. The AES key is the Base64 EncodingAESKey (43 characters plus "="), 32 bytes;
 * the text is AES-256-CBC with the first 16 key bytes as IV and PKCS#7 padding to 32 bytes. The
 * plain text is 16 random bytes, the message length as 4 bytes in network order, the message and
 * the receive id (the corp id).
 */
public class WXBizJsonMsgCrypt {

    private static final int PAD_BLOCK_SIZE = 32;

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WXBizJsonMsgCrypt(String token, String encodingAesKey, String receiveId) throws AesException {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new AesException(AesException.ILLEGAL_AES_KEY);
        }
        this.token = token;
        this.receiveId = receiveId;
        // In this stub, a key with characters outside the Base64 alphabet fails here with
        // ILLEGAL_AES_KEY. The enterprise-WeChat library decodes the key with Apache Commons
        // Codec, which skips such characters instead of throwing.
        try {
            this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        } catch (IllegalArgumentException e) {
            throw new AesException(AesException.ILLEGAL_AES_KEY);
        }
    }

    /**
     * Checks the signature of echoStr and returns the decrypted echo text, which the callback URL
     * must answer with.
     */
    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr) throws AesException {
        String signature = sha1(token, timeStamp, nonce, echoStr);
        if (!signature.equals(msgSignature)) {
            throw new AesException(AesException.VALIDATE_SIGNATURE_ERROR);
        }
        return decrypt(echoStr);
    }

    private static String sha1(String... parts) throws AesException {
        try {
            String[] sorted = parts.clone();
            Arrays.sort(sorted);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(String.join("", sorted).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AesException(AesException.COMPUTE_SIGNATURE_ERROR);
        }
    }

    private String decrypt(String text) throws AesException {
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            plain = cipher.doFinal(Base64.getDecoder().decode(text));
        } catch (Exception e) {
            throw new AesException(AesException.DECRYPT_AES_ERROR);
        }
        String message;
        String fromReceiveId;
        try {
            int pad = plain[plain.length - 1] & 0xff;
            if (pad < 1 || pad > PAD_BLOCK_SIZE) {
                pad = 0;
            }
            byte[] content = Arrays.copyOfRange(plain, 0, plain.length - pad);
            int length = ((content[16] & 0xff) << 24) | ((content[17] & 0xff) << 16)
                    | ((content[18] & 0xff) << 8) | (content[19] & 0xff);
            message = new String(content, 20, length, StandardCharsets.UTF_8);
            fromReceiveId = new String(content, 20 + length, content.length - 20 - length, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new AesException(AesException.ILLEGAL_BUFFER);
        }
        if (!fromReceiveId.equals(receiveId)) {
            throw new AesException(AesException.VALIDATE_RECEIVE_ID_ERROR);
        }
        return message;
    }
}
