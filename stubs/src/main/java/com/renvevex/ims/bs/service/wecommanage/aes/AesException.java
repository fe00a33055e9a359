/*
 * Stand-in (stubs/): small replacement for the exception of the enterprise-WeChat callback crypto
 * library, which no Maven Central package serves. It carries the error code of a failed check.
 */
package com.renvevex.ims.bs.service.wecommanage.aes;

/**
 * A failed enterprise-WeChat callback check: bad signature, bad AES key, undecryptable or
 * malformed message, or a message meant for another receiver.
 */
@SuppressWarnings("serial")
public class AesException extends Exception {

    public static final int VALIDATE_SIGNATURE_ERROR = -40001;
    public static final int COMPUTE_SIGNATURE_ERROR = -40003;
    public static final int ILLEGAL_AES_KEY = -40004;
    public static final int VALIDATE_RECEIVE_ID_ERROR = -40005;
    public static final int DECRYPT_AES_ERROR = -40007;
    public static final int ILLEGAL_BUFFER = -40008;

    private final int code;

    public AesException(int code) {
        super(getMessage(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String getMessage(int code) {
        switch (code) {
            case VALIDATE_SIGNATURE_ERROR:
                return "signature check failed";
            case COMPUTE_SIGNATURE_ERROR:
                return "signature could not be computed";
            case ILLEGAL_AES_KEY:
                return "illegal EncodingAESKey";
            case VALIDATE_RECEIVE_ID_ERROR:
                return "receive id check failed";
            case DECRYPT_AES_ERROR:
                return "AES decryption failed";
            case ILLEGAL_BUFFER:
                return "illegal decrypted buffer";
            default:
                return "error " + code;
        }
    }
}
