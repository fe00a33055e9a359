/*
 * Supplies the single key that JwtTokenHelperImpl uses for both HMAC512 signing and AES
 * encryption, plus the access and refresh expiry counts. Each getter reads a named entry through
 * the injected ParamHelper on every call.
 */
package com.renvevex.ims.fa.web.token.impl;

import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.token.util.ParamsAssigner;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据库参数分派器实现类.
 */
public class DbParamsAssignerImpl implements ParamsAssigner {

    /** 参数助手. */
    @Autowired
    private ParamHelper paramHelper;

    @Override
    public String getSecretKey() {
        return paramHelper.getString("token_secret_key");
    }

    @Override
    public int getAccessExpire() {
        return paramHelper.getInt("access_token_expire");
    }

    @Override
    public int getRefreshExpire() {
        return paramHelper.getInt("refresh_token_expire");
    }

}
