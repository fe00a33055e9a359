package com.renvevex.ims.fa.web.token.util;

/**
 * 参数分配器接口.
 */
public interface ParamsAssigner {

    /**
     * 获得密钥key.
     *
     * @return 密钥
     */
    String getSecretKey();

    /**
     * 获得使用过期时间.
     *
     * @return 使用过期时间
     */
    int getAccessExpire();

    /**
     * 获得刷新过期时间.
     *
     * @return 刷新过期时间
     */
    int getRefreshExpire();

}
