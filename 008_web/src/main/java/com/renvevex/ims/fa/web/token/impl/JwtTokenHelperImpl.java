/*
 * Issues, decodes and checks login tokens. Each token is a JWT carrying user code, client type,
 * user name, locale code, token group id and type, signed with HMAC512 and then encrypted with
 * AES, both keyed by ParamsAssigner.getSecretKey(). getAccessToken and getRefreshToken build the
 * same claim set and differ only in expiry length and in where the group id comes from. parse and
 * verify strip the AES layer, decode the JWT and copy the claims back into a DataRow under the
 * same attribute names; verify also checks the signature and, on request, the expiry. Decode and
 * signature failures surface as SystemException 2000, expiry as 2001.
 */
package com.renvevex.ims.fa.web.token.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.EncryptUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.token.TokenHelper;
import com.renvevex.ims.fa.web.token.util.ParamsAssigner;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jwt令牌助手实现类.
 */
public class JwtTokenHelperImpl implements TokenHelper {

    /** 签发方.*/
    public static final String ISSUER = "renvevex";

    /** 参数分派器. */
    @Autowired
    private ParamsAssigner paramsAssigner;

    /** 消息助手. */
    @Autowired
    private MessageHelper messageHelper;

    /** UUID助手. */
    @Autowired
    private UuidHelper uuidHelper;

    /** 校验助手. */
    @Autowired
    private CheckHelper checkHelper;

    /** 配置助手. */
    @Autowired
    private ConfigHelper configHelper;

    @Override
    public String getAccessToken(final DataRow params) {
        // The four claim values pass through CheckHelper before the token is built; ATTRIBUTE_TYPE
        // is not among them and is read straight from params below.
        checkHelper.checkParams(params, ATTRIBUTE_USER_CODE,
                3L);
        checkHelper.checkParams(params, ATTRIBUTE_CLIENT_TYPE,
                3L);
        checkHelper.checkParams(params, ATTRIBUTE_USER_NAME,
                3L);
        checkHelper.checkParams(params, ATTRIBUTE_LOCALE_CODE,
                3L);
        // One timestamp serves as both issued-at and the base for expiry, so exp sits exactly the
        // configured count after iat; e.g. a configured 1800 passed to addSeconds puts exp 1800
        // seconds after iat.
        Date currentTime = new Date();
        // A group id is generated only when the caller has none, and it is written back into
        // params. The caller's row then carries the id that getRefreshToken requires, so reusing
        // that row ties both tokens to one group.
        if (params.notExistsOrIsEmpty(ATTRIBUTE_TOKEN_GROUP_ID)) {
            params.setString(ATTRIBUTE_TOKEN_GROUP_ID, uuidHelper.next());
        }
        String tokenGroupId = params.getString(ATTRIBUTE_TOKEN_GROUP_ID);
        // The claims are signed into a compact JWT first; that signed string is the plaintext for
        // the AES step below.
        String token = JWT.create()
                .withIssuer(ISSUER)
                .withIssuedAt(currentTime)
                .withClaim(ATTRIBUTE_TOKEN_GROUP_ID, tokenGroupId)
                .withClaim(ATTRIBUTE_USER_CODE, params.getString(ATTRIBUTE_USER_CODE))
                .withClaim(ATTRIBUTE_CLIENT_TYPE, params.getString(ATTRIBUTE_CLIENT_TYPE))
                .withClaim(ATTRIBUTE_USER_NAME, params.getString(ATTRIBUTE_USER_NAME))
                .withClaim(ATTRIBUTE_LOCALE_CODE, params.getString(ATTRIBUTE_LOCALE_CODE))
                .withClaim(ATTRIBUTE_TYPE, params.getInt(ATTRIBUTE_TYPE))
                .withExpiresAt(DateTimeUtils.addSeconds(currentTime, paramsAssigner.getAccessExpire()))
                .sign(Algorithm.HMAC512(paramsAssigner.getSecretKey()));

        // The result is AES ciphertext rather than a raw JWT, so parse and verify must decrypt
        // with the same key before JWT.decode can read it.
        return EncryptUtils.encryptWithAES(token, paramsAssigner.getSecretKey());
    }

    @Override
    public String getRefreshToken(final DataRow params) {
        checkHelper.checkParams(params, ATTRIBUTE_USER_CODE,
                3L);
        checkHelper.checkParams(params, ATTRIBUTE_CLIENT_TYPE,
                3L);
        checkHelper.checkParams(params, ATTRIBUTE_USER_NAME,
                3L);
        checkHelper.checkParams(params, ATTRIBUTE_LOCALE_CODE,
                3L);
        // Unlike getAccessToken, the group id is required here rather than generated, so a refresh
        // token always carries a group id supplied by the caller.
        checkHelper.checkParams(params, ATTRIBUTE_TOKEN_GROUP_ID,
                3L);
        Date currentTime = new Date();
        String tokenGroupId = params.getString(ATTRIBUTE_TOKEN_GROUP_ID);
        // The same claims as the access token, differing only in the expiry count, which comes
        // from getRefreshExpire.
        String token = JWT.create()
                .withIssuer(ISSUER)
                .withIssuedAt(currentTime)
                .withClaim(ATTRIBUTE_TOKEN_GROUP_ID, tokenGroupId)
                .withClaim(ATTRIBUTE_USER_CODE, params.getString(ATTRIBUTE_USER_CODE))
                .withClaim(ATTRIBUTE_CLIENT_TYPE, params.getString(ATTRIBUTE_CLIENT_TYPE))
                .withClaim(ATTRIBUTE_USER_NAME, params.getString(ATTRIBUTE_USER_NAME))
                .withClaim(ATTRIBUTE_LOCALE_CODE, params.getString(ATTRIBUTE_LOCALE_CODE))
                .withClaim(ATTRIBUTE_TYPE, params.getInt(ATTRIBUTE_TYPE))
                .withExpiresAt(DateTimeUtils.addSeconds(currentTime, paramsAssigner.getRefreshExpire()))
                .sign(Algorithm.HMAC512(paramsAssigner.getSecretKey()));

        return EncryptUtils.encryptWithAES(token, paramsAssigner.getSecretKey());
    }

    @Override
    public DataRow parse(final String token) {
        // Decrypts and decodes but never checks the signature or the expiry; it only reads the
        // claims back out. verify does both checks.
        DataRow result = new DataRowImpl();
        try {
            String realToken = "";
            try {
                realToken = EncryptUtils.decryptWithAES(token, paramsAssigner.getSecretKey());
            } catch (Exception ex) {
                // A decryption failure is rewrapped as JWTDecodeException so the single catch
                // below maps bad ciphertext and a malformed JWT to the same code-2000 error.
                throw new JWTDecodeException(ex.getMessage(), ex);
            }
            DecodedJWT jwt = JWT.decode(realToken);
            result.setString(ATTRIBUTE_USER_CODE, jwt.getClaim(ATTRIBUTE_USER_CODE).asString());
            result.setString(ATTRIBUTE_CLIENT_TYPE, jwt.getClaim(ATTRIBUTE_CLIENT_TYPE).asString());
            result.setString(ATTRIBUTE_USER_NAME, jwt.getClaim(ATTRIBUTE_USER_NAME).asString());
            result.setString(ATTRIBUTE_LOCALE_CODE, jwt.getClaim(ATTRIBUTE_LOCALE_CODE).asString());
            result.setString(ATTRIBUTE_TOKEN_GROUP_ID, jwt.getClaim(ATTRIBUTE_TOKEN_GROUP_ID).asString());
            result.setInt(ATTRIBUTE_TYPE, jwt.getClaim(ATTRIBUTE_TYPE).asInt());
            // expires_at is copied as a Date so callers can compare it themselves; parse makes no
            // comparison.
            result.setDate(ATTRIBUTE_EXPIRES_AT,  jwt.getExpiresAt());
        } catch (JWTDecodeException e) {
            throw new SystemException(2000, messageHelper.get("common.invalid.token"));
        }
        return result;
    }

    @Override
    public DataRow verify(final String token, final boolean checkTokenExpire) {
        DataRow result = new DataRowImpl();
        DecodedJWT jwt = null;
        try {
            String realToken = "";
            try {
                realToken = EncryptUtils.decryptWithAES(token, paramsAssigner.getSecretKey());
            } catch (Exception ex) {
                throw new JWTDecodeException(ex.getMessage(), ex);
            }
            jwt = JWT.decode(realToken);
            // Algorithm.verify checks only the HMAC512 signature against the key, not the exp or
            // issuer claims, which is why expiry is tested separately after the claims are copied.
            Algorithm.HMAC512(paramsAssigner.getSecretKey()).verify(jwt);
            result.setString(ATTRIBUTE_USER_CODE, jwt.getClaim(ATTRIBUTE_USER_CODE).asString());
            result.setString(ATTRIBUTE_CLIENT_TYPE, jwt.getClaim(ATTRIBUTE_CLIENT_TYPE).asString());
            result.setString(ATTRIBUTE_USER_NAME, jwt.getClaim(ATTRIBUTE_USER_NAME).asString());
            result.setString(ATTRIBUTE_LOCALE_CODE, jwt.getClaim(ATTRIBUTE_LOCALE_CODE).asString());
            result.setString(ATTRIBUTE_TOKEN_GROUP_ID, jwt.getClaim(ATTRIBUTE_TOKEN_GROUP_ID).asString());
            result.setInt(ATTRIBUTE_TYPE, jwt.getClaim(ATTRIBUTE_TYPE).asInt());
            result.setDate(ATTRIBUTE_EXPIRES_AT,  jwt.getExpiresAt());
        } catch (JWTVerificationException e) {
            throw new SystemException(2000, messageHelper.get("common.invalid.token"));
        }

        Date currentTime = new Date();
        // With checkTokenExpire false, an expired but correctly signed token still returns its
        // claims. Example: with exp at 10:00:00 and now 10:00:01, after() is true and code 2001 is
        // thrown; at exactly 10:00:00, after() is false and the token passes.
        if (checkTokenExpire && currentTime.after(result.getDate(ATTRIBUTE_EXPIRES_AT))) {
            throw new SystemException(2001, messageHelper.get("common.token.expires"));
        }
        return result;
    }

}
