/*
 * Password encoder contract: matches encodes the raw password and compares the result with the
 * stored encoded string.
 */
package com.renvevex.ims.fa.web.util;

import java.util.Objects;

//密码加密接口
public interface PasswordHelper {
    String SECRETKEY = "<SECRET_KEY>";

    String encode(String password);

    default boolean matches(final String rawPassword, final String encodePassword) {
        return Objects.equals(this.encode(rawPassword), encodePassword);
    }
}
