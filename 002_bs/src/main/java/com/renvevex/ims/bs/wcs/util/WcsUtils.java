/*
 * Static helpers for device calls: the caller's method name, random strings, an uppercase MD5
 * signature over key, device code and random string, and turning a call result row into thrown
 * exceptions.
 */
package com.renvevex.ims.bs.wcs.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.security.SecureRandom;

import org.springframework.util.DigestUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

public class WcsUtils {

    /**
     * 获取当前方法名
     */
    public static String getCurrentMethodName() {
        // Index 0 is getStackTrace itself and 1 is this method, so 2 is the method that called it.
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }

    /**
     * 生成指定长度的随机字符串
     */
    public static String getRandomStr(int length) {
        // 随机字符串的随机字符库
        String keyString = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuffer sb = new StringBuffer();
        int len = keyString.length();
        SecureRandom rand = new SecureRandom();
        // A length of zero or less leaves the loop unrun and returns an empty string.
        for (int i = 0; i < length; i++) {
            sb.append(keyString.charAt(rand.nextInt(len)));
        }
        return sb.toString();
    }

    /**
     * MD5签名
     */
    public static String getMd5Encrypt(String apiKey, String swhDevCode, String randomStr) {
        final String src = apiKey+swhDevCode+randomStr;
        // getBytes uses the platform default charset; the digest is 32 hex characters, uppercased.
        String encryptStr = DigestUtils.md5DigestAsHex(src.getBytes()).toUpperCase();
        return encryptStr;
    }

    /**
     * 根据调用结果抛出对应的异常
     */
    public static void throwWcsException(DataRow result) {
        // Stays empty when the row has no error_msg, and this text goes into every SystemException
        // below.
        String message = "";
        if(result.exists("error_msg")) {
            message = result.getString("error_msg");
        }
        // The exception keys are checked in this order and the first present one is thrown.
        if(result.exists("resource_access_exception")) {
            throw new SystemException(message, (ResourceAccessException) result.getObject("resource_access_exception"));
        }
        if(result.exists("http_client_error_exception")) {
            throw new SystemException(message, (HttpClientErrorException) result.getObject("http_client_error_exception"));
        }
        if(result.exists("exception")) {
            throw new SystemException(message, (Exception) result.getObject("exception"));
        }
        // Status 1 returns normally; any other status throws with result_msg. A row with none of
        // these keys also returns without throwing.
        if(result.exists("result_status") && result.exists("result_msg")) {
            message = result.getString("result_msg");
            if(1 != result.getInt("result_status")) {
                throw new BusinessException(message);
            }
        }

    }
}
